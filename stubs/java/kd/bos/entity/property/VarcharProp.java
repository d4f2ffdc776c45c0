// Stand-in for the platform class of the same name (the host is not part of this module).
package kd.bos.entity.property;

/** A text field of variable length. */
public class VarcharProp extends TextProp {
}
