package kd.bos.entity.ctbotp.constants;

/**
 * The property by which basedata is looked up.
 */
public enum CtBillPropEnum {
    ID
}
