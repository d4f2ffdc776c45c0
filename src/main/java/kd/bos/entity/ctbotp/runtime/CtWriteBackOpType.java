package kd.bos.entity.ctbotp.runtime;

/**
 * Operation of the target bill at which a write-back rule runs.
 */
public enum CtWriteBackOpType {
    Save, Audit
}
