// Stand-in for the platform class of the same name (the host is not part of this module).
package kd.bos.entity.validate;

/** Bill status values: A saved, B submitted, C audited, Z temporary. */
public enum BillStatus {
    A, B, C, Z
}
