package kd.bos.entity.ctbotp.runtime;

import kd.bos.entity.ctbotp.CtCRCondition;
import lombok.Data;

/**
 * A business rule of a write-back rule: when the precondition holds run one action, else the other.
 */
@Data
public class CtWriteBackBizRule {
    private int seq;
    private boolean enabled = true;
    private CtCRCondition preCondition;
    private CtCRBizRuleElement bizRuleTrue;
    private CtCRBizRuleElement bizRuleFalse;
}
