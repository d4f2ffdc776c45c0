package kd.bos.entity.ctbotp.runtime;

import kd.bos.entity.BillEntityType;
import kd.bos.entity.function.FunctionManage;
import lombok.Getter;
import lombok.Setter;

/**
 * What a business rule action runs against: the source bill type, the rule and the action element.
 */
@Getter
public class CtCRBizRuleContext {
    private final BillEntityType mainType;
    private final CtWriteBackRuleElement rule;
    private final CtCRBizRuleElement bizRuleElement;
    @Setter
    private FunctionManage funcLib;

    public CtCRBizRuleContext(BillEntityType mainType, CtWriteBackRuleElement rule, CtCRBizRuleElement bizRuleElement) {
        this.mainType = mainType;
        this.rule = rule;
        this.bizRuleElement = bizRuleElement;
    }
}
