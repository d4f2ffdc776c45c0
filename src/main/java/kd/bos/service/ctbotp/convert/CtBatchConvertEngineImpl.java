/*
 * Assembles the ordered chain of convert actions used for a batch push and leaves the
 * post-conversion hook empty. Each action is built with the same context and result manager, so
 * earlier steps can leave state there for later ones to read. The chain covers plug creation,
 * function types, initialization, rule conditions, push-again checks, data mutex, rule compilation
 * and query building, then ends with the batch push and the merge of its results.
 */
package kd.bos.service.ctbotp.convert;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.ctbotp.runtime.CtConvertOperationResult;
import kd.bos.entity.ctbotp.runtime.CtPushArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.ctbotp.convert.actions.AbstractCtConvertAction;
import kd.bos.service.ctbotp.convert.actions.CtBuildQueryParameterAction;
import kd.bos.service.ctbotp.convert.actions.CtCompileRuleAction;
import kd.bos.service.ctbotp.convert.actions.CtCreateConvertPlugAction;
import kd.bos.service.ctbotp.convert.actions.CtEventAgainPushAction;
import kd.bos.service.ctbotp.convert.actions.CtInitializeAction;
import kd.bos.service.ctbotp.convert.actions.CtLoadFunctionTypesAction;
import kd.bos.service.ctbotp.convert.actions.CtRunRuleConditionAction;
import kd.bos.service.ctbotp.convert.batchactions.CtBatchDataMutexAction;
import kd.bos.service.ctbotp.convert.batchactions.CtBatchMergeResultAction;
import kd.bos.service.ctbotp.convert.batchactions.CtBatchPushAction;
import kd.bos.service.ctbotp.convert.batchactions.CtBatchPushAgainCheckAction;

//批量下推扩展
public class CtBatchConvertEngineImpl implements ICtConvertEngineService {
    private static final Log log = LogFactory.getLog(CtBatchConvertEngineImpl.class);

    private static final String BOS_MSERVICE_BOTP = "bos-mservice-ctbotp";
    private static final String CONVERT_ENGINE = "CtConvertEngine";

    @Override
    public List<AbstractCtConvertAction> createActions(CtConvertContext context, CtConvertResultManager resultManager) {
        // Every action is built around the same context and result manager, so list order is
        // execution order. Mutex and push-again checks sit before rule compilation and the batch
        // push, and the merge step must come after the push whose results it combines.
        List<AbstractCtConvertAction> pushActions = new ArrayList<>(16);
        pushActions.add(new CtCreateConvertPlugAction(context, resultManager));
        // 加载功能类型
        pushActions.add(new CtLoadFunctionTypesAction(context, resultManager));
        //初始化目标主形态
        pushActions.add(new CtInitializeAction(context, resultManager));
        //加载目标规则、审批状态校验、目标规则为空判定、目标适用开始时间校验、规则条件执行
        pushActions.add(new CtRunRuleConditionAction(context,resultManager));
        //再次下推校验
        pushActions.add(new CtEventAgainPushAction(context, resultManager));
        //数据互斥
        pushActions.add(new CtBatchDataMutexAction(context, resultManager));
        //再次下推校验
        pushActions.add(new CtBatchPushAgainCheckAction(context, resultManager));
        // 解析、编译规则
        pushActions.add(new CtCompileRuleAction(context, resultManager));
        //构造数据查询对象
        pushActions.add(new CtBuildQueryParameterAction(context,resultManager));
        //批量下推
        pushActions.add(new CtBatchPushAction(context,resultManager));
        //批量下推结果合并
        pushActions.add(new CtBatchMergeResultAction(context,resultManager));
        return pushActions;
    }

    /**
     * Performs no post-conversion step for batch pushes. Unlike the cover engine's afterConvert,
     * no sync-log rows are written or updated here.
     */
    @Override
    public void afterConvert(CtConvertResultManager resultManager, CtConvertOperationResult ctConvertOperationResult, CtPushArgs pushArgs) {

    }

}
