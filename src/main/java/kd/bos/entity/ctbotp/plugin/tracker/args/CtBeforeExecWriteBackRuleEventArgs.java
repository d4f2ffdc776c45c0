package kd.bos.entity.ctbotp.plugin.tracker.args;

import kd.bos.entity.ctbotp.runtime.CtWriteBackFormula;
import kd.bos.entity.ctbotp.runtime.CtWriteBackRuleElement;
import lombok.Getter;
import lombok.Setter;

/**
 * Before an item of a write-back rule runs; a plug-in may cancel it.
 */
@Getter
public class CtBeforeExecWriteBackRuleEventArgs {

    private CtWriteBackRuleElement rule;
    private CtWriteBackFormula ruleItem;
    @Setter
    private boolean cancel;

    public void setContext(CtWriteBackRuleElement rule, CtWriteBackFormula ruleItem) {
        this.rule = rule;
        this.ruleItem = ruleItem;
    }
}
