package kd.bos.entity.ctbotp;

/**
 * Kind of a conditional value item: taken when its condition holds, or in all other cases.
 */
public enum CtCRValByConditionType {
    Condition, Others
}
