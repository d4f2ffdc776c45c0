package kd.bos.entity.ctbotp.plugin.tracker;

/**
 * When a source bill counts as closed: once one of its rows is closed, or only when all are.
 */
public enum CtBillCloseType {
    OneRowClosed,
    AllRowsClosed
}
