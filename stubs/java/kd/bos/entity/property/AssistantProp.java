// Stand-in for the platform class of the same name (the host is not part of this module).
package kd.bos.entity.property;

/** An assistant-data field (a basedata field on the assistant data entity). */
public class AssistantProp extends BasedataProp {
}
