// Stand-in for the platform class of the same name (the host is not part of this module).
package kd.bos.entity.property;

/** An amount field. */
public class AmountProp extends DecimalProp {
}
