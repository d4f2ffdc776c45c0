package kd.bos.entity.ctbotp;

/**
 * Where a target field's value comes from.
 */
public enum CtFieldConvertType {
    SourceField, Formula, ByCondition, CONSTANT
}
