package kd.bos.entity.ctbotp.runtime;

/**
 * How a write-back formula changes the source field: add, subtract or overwrite.
 */
public enum CtWriteBackType {
    Add, Lessen, Cover
}
