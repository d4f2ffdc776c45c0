/*
 * Describes one step of write-back processing over a row model and its rules, and builds the fixed
 * chain of steps that share one write-back context.
 */
package kd.bos.service.ctbotp.track.wblogicunit;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.formula.RowDataModel;
import kd.bos.service.ctbotp.track.CtWriteBackContext;
import kd.bos.service.ctbotp.track.bizentity.CtWRule;

public interface ICtWriteBackLogic {

    public void doWriteBack(RowDataModel rowModel, List<CtWRule> wRules);

    /**
     * Steps are added in a fixed order, and each call creates fresh instances bound to the given
     * context, so no step object is shared between two contexts.
     */
    public static List<ICtWriteBackLogic> create(CtWriteBackContext writeBackContext) {
        List<ICtWriteBackLogic> actions = new ArrayList<>();
        // 目标单据已提交的金额
        actions.add(new CtCommitAmountLogic(writeBackContext));
        // 回写单位转换
        actions.add(new CtUnitTransLogic(writeBackContext));
        // 回写业务规则
        actions.add(new CtBizRuleLogic(writeBackContext));
        // 校验超额配置
        actions.add(new CtExcessCheckLogic(writeBackContext));
        // 源单行关闭
        actions.add(new CtCloseRowLogic(writeBackContext));
        return actions;
    }

}
