/*
 * Pipeline step that records the CtCompileRuleAction progress value and then has the rule
 * context's compiler compile its policies.
 */
package kd.bos.service.ctbotp.convert.actions;

import kd.bos.entity.ctbotp.constants.CtPushProcessEnum;
import kd.bos.service.ctbotp.convert.CtConvertContext;
import kd.bos.service.ctbotp.convert.CtConvertResultManager;
import kd.bos.service.ctbotp.convert.compiler.CtConvertRuleCompiler;

public class CtCompileRuleAction extends AbstractCtConvertAction{

    public CtCompileRuleAction(CtConvertContext context, CtConvertResultManager resultManager) {
        super(context, resultManager);
    }

    @Override
    public void setProcess() {
        this.resultManager.setCtPushProcessEnum(CtPushProcessEnum.CtCompileRuleAction);
    }

    @Override
    protected void doAction() {
        super.doAction();
        CtConvertRuleCompiler ruleCompiler = this.ruleContext.getRuleCompiler();
        // ruleContext must be set before action() runs, or this step fails with a null reference.
        ruleCompiler.compilePolicys();
    }
}
