// Stand-in for the platform class of the same name (the host is not part of this module).
package kd.bos.entity.property;

/** A long text field. */
public class LargeTextProp extends TextProp {
}
