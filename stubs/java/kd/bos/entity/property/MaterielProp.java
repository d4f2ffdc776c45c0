// Stand-in for the platform class of the same name (the host is not part of this module).
package kd.bos.entity.property;

/** A material field. */
public class MaterielProp extends BasedataProp {
}
