// Stand-in for the platform class of the same name (the host is not part of this module).
package kd.bos.entity.property;

/** The bill type field of a bill. */
public class BillTypeProp extends BasedataProp {
}
