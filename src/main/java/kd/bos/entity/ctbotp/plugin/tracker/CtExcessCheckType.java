package kd.bos.entity.ctbotp.plugin.tracker;

/**
 * How a write-back beyond the source quantity is treated: refused, allowed once, always allowed,
 * or chosen by a condition.
 */
public enum CtExcessCheckType {
    StrictControl,
    CanExcessOneTime,
    CanExcellAlways,
    SelectByFormula
}
