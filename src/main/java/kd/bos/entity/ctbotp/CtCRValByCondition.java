package kd.bos.entity.ctbotp;

import lombok.Data;

/**
 * One item of a conditional value: when the condition holds, the formula gives the value.
 */
@Data
public class CtCRValByCondition {
    private int seq;
    private CtCRValByConditionType selectType = CtCRValByConditionType.Condition;
    private CtCRCondition ctCRCondition;
    private CtFormula formula;
}
