package kd.bos.entity.ctbotp.constants;

/**
 * How a mapped field value travels to the target tenant: plain text, key and value, one basedata
 * or a list of basedata.
 */
public enum CtValueTypeEnum {
    SIMPLE,
    KEYVALUE,
    BASEDATA,
    BASEDATALIST
}
