// Stand-in for the platform class of the same name (the host is not part of this module).
package kd.bos.entity.property;

/** A field referring to the master of a basedata. */
public class MasterBasedataProp extends BasedataProp {
}
