/*
 * Creates a convert rule compiler from the rule context and stores it on that same context, so
 * every later call to ruleContext.getRuleCompiler() in these actions returns this instance.
 */
package kd.bos.service.ctbotp.convert.actions;

import kd.bos.entity.ctbotp.constants.CtPushProcessEnum;
import kd.bos.service.ctbotp.convert.CtConvertContext;
import kd.bos.service.ctbotp.convert.CtConvertResultManager;
import kd.bos.service.ctbotp.convert.compiler.CtConvertRuleCompiler;

/**
 * 初始化
 */
public class CtInitializeAction extends AbstractCtConvertAction {

    public CtInitializeAction(CtConvertContext context, CtConvertResultManager resultManager) {
        super(context, resultManager);
    }

    @Override
    public void setProcess() {
        this.resultManager.setCtPushProcessEnum(CtPushProcessEnum.CtInitializeAction);
    }

    @Override
    protected void doAction() {
        super.doAction();

        CtConvertRuleCompiler ruleCompiler = new CtConvertRuleCompiler(ruleContext);
        ruleContext.setRuleCompiler(ruleCompiler);

    }

}
