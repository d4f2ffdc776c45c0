/*
 * Runs one batch of a conversion rule as a Callable, either on the calling thread or on a worker
 * thread. It builds a fixed, ordered chain of convert actions and gives each one the shared rule
 * context and rule result manager, plus a batch context and batch result manager created fresh for
 * this call. It then runs the actions in list order. An exception stops the remaining actions and
 * is recorded on the batch result manager instead of propagating, so callers must read failure
 * from the returned object. The batch context's memory is cleared on both success and failure
 * before the result is returned.
 */
package kd.bos.service.ctbotp.convert.batchactions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.ctbotp.business.datamodel.CtDrawDataModel;
import kd.bos.service.ctbotp.convert.CtConvertContext;
import kd.bos.service.ctbotp.convert.CtConvertResultManager;
import kd.bos.service.ctbotp.convert.CtSingleBatchContext;
import kd.bos.service.ctbotp.convert.CtSingleBatchResultManager;
import kd.bos.service.ctbotp.convert.CtSingleRuleContext;
import kd.bos.service.ctbotp.convert.CtSingleRuleResultManager;
import kd.bos.service.ctbotp.convert.actions.AbstractCtConvertAction;
import kd.bos.service.ctbotp.convert.actions.CtFillLinkInfoAction;
import kd.bos.service.ctbotp.convert.actions.CtMappingDependFieldAction;
import kd.bos.service.ctbotp.convert.actions.CtMappingFieldAction;
import kd.bos.service.ctbotp.convert.group.CtSourceRowsGroup;

import lombok.Getter;
import lombok.Setter;

/**
 * 批次处理规则执行类
 */
public class CtBatchSingleExecute implements Callable<CtSingleBatchResultManager> {
    /**
     * Request context captured by the creator; call copies it onto the executing thread when the
     * batch does not run synchronously.
     */
    private RequestContext rc;
    /**
     * 同步执行标识(即自身线程中执行)
     */
    @Getter
    @Setter
    private boolean syncExecute = false;

    private static Log log = LogFactory.getLog(CtBatchSingleExecute.class);
    /**
     * 转换上下文
     */
    private CtConvertContext context;

    private CtSingleRuleContext ruleContext;

    private CtConvertResultManager resultManager;

    private CtSingleRuleResultManager ruleResultManager;
    /**
     * 执行行组合根
     */
    @Getter
    private CtSourceRowsGroup currGroupRoot;
    /**
     * 当前转换处理动作
     */
    private List<AbstractCtConvertAction> actions = new ArrayList<>(0);

    public CtBatchSingleExecute(RequestContext rc,
                                CtConvertContext context,
                                CtSingleRuleContext ruleContext,
                                CtConvertResultManager resultManager,
                                CtSingleRuleResultManager ruleResultManager,
                                CtSourceRowsGroup currGroupRoot) {
        this.rc = rc;
        this.context = context;
        this.ruleContext = ruleContext;
        this.resultManager = resultManager;
        this.ruleResultManager = ruleResultManager;
        this.currGroupRoot = currGroupRoot;
    }

    @Override
    public CtSingleBatchResultManager call() throws Exception {
        // A worker thread would otherwise run without the caller's request context; in synchronous
        // mode the calling thread already has one, so it is left as is.
        if (!isSyncExecute()) {
            // 设置请求上下文
            RequestContext.copyAndSet(this.rc);
        }
        // 创建实例化转换动作
        actions = createActions();

        // Each call gets its own batch context and data model, while the rule context and group
        // root are shared with the creator, so per-batch model state is not shared between
        // batches.
        CtSingleBatchContext batchContext = new CtSingleBatchContext();
        batchContext.setRuleContext(this.ruleContext);
        batchContext.setSourceRowsGroupRoot(this.currGroupRoot);
        batchContext.setModelProxy(createDataModel());

        CtSingleBatchResultManager batchResultManager = new CtSingleBatchResultManager();
        batchResultManager.setSourceRowsGroupRoot(this.currGroupRoot);

        // Actions run strictly in the order createActions returns; the first one that throws ends
        // the loop, so later actions, including the save, never run for this batch.
        try {
            for (AbstractCtConvertAction action : actions) {
                action.setRuleContext(this.ruleContext);
                action.setRuleResultManager(this.ruleResultManager);
                action.setBatchContext(batchContext);
                action.setBatchResultManager(batchResultManager);
                // 执行转换动作
                action.action();


            }
        }catch (KDBizException ex){
            // Business exceptions are recorded without logging; the catch below also logs other
            // throwables. Both paths set the reporter's exception flag and message so the caller
            // can detect the failure from the returned manager.
            batchResultManager.setException(ex);
            batchResultManager.getReporter().setException(Boolean.TRUE);
            batchResultManager.getReporter().setErrorMsg(ex.getMessage());
        }
        catch (Throwable ex){
            batchResultManager.getReporter().setException(Boolean.TRUE);
            batchResultManager.getReporter().setErrorMsg(ex.getMessage());
            batchResultManager.setException(ex);
            log.error(ex);
        }

        // 清除缓存
        batchContext.clearMemory();
        // Cleanup runs after the try because both catches swallow the exception, so it is reached
        // on success and on failure alike.
        batchContext = null;

        return batchResultManager;
    }

    /**
     * The list order is the execution order in call: sync log, source and dependent data loading,
     * target bill and row creation, field mapping, link info, then save and bill-link actions.
     * Every call builds new action instances, so no action state carries over between batches.
     */
    private List<AbstractCtConvertAction> createActions() {
        List<AbstractCtConvertAction> list = new ArrayList<>();
        // 创建同步日志
        list.add(new CtBatchCreateSyncLogAction(this.context, this.resultManager));
        // 加载源单以及相关数据
        list.add(new CtBatchLoadSourceDataAction(this.context, this.resultManager));
        list.add(new CtBatchLoadDependEntityRowsAction(this.context, this.resultManager));
        // 创建目标单
        list.add(new CtBatchCreateTargetBillAction(this.context, this.resultManager));
        list.add(new CtBatchCreateLinkEntityRowsAction(this.context, this.resultManager));
        list.add(new CtBatchCreateDependEntityRowsAction(this.context, this.resultManager));
        list.add(new CtMappingDependFieldAction(this.context, this.resultManager));
        list.add(new CtMappingFieldAction(this.context, this.resultManager));
        list.add(new CtFillLinkInfoAction(this.context, this.resultManager));
        // 保存目标单
        list.add(new CtBatchSyncAction(this.context, this.resultManager));
        list.add(new CtBatchAddBillLkAction(this.context, this.resultManager));
        return list;
    }

    /**
     * The model is keyed to the target entity number from the input args, with an empty service
     * map and a random page id, so each batch gets a distinct page id.
     */
    private CtDrawDataModel createDataModel() {
        final Map<Class<?>, Object> services = new HashMap<>();
        final String targetEntityNumber = context.getInputArgs().getTargetEntityNumber();
        final String pageId = UUID.randomUUID().toString();
        return new CtDrawDataModel(targetEntityNumber, pageId, services);
    }

}
