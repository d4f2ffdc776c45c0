/*
 * Bridges the entity operation lifecycle to a cross-tenant write-back tracker engine.
 * afterInitialize reads the entity type, operate metadata, option and owning operation service
 * from the params map, takes an engine from BOTPServiceFactory, turns the owner's class into a
 * BFTrackerOpType value and initialises the engine with it. The three public fields it sets are
 * read by every later hook, so it has to be called first. The op type picks where tracking runs: a
 * delete records it in beforeCallOperationTransaction, while every other type prepares properties
 * and records it in afterUpdateBillStatus. The remaining hooks forward one-to-one to the engine's
 * save stages, and every hook answers with the same success result.
 */
package kd.bos.service.ctbotp.facade;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.IEntityOperateService;
import kd.bos.facade.FacadeResult;
import kd.bos.facade.entity.IEntityLifecycleFacade;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.botp.BOTPServiceFactory;
import kd.bos.service.botp.track.BFTrackerOpType;
import kd.bos.service.ctbotp.ICtBFTrackerEngineProxy;
import kd.bos.service.operation.Audit;
import kd.bos.service.operation.Delete;
import kd.bos.service.operation.Draft;
import kd.bos.service.operation.Invalid;
import kd.bos.service.operation.Save;
import kd.bos.service.operation.Submit;
import kd.bos.service.operation.UnAudit;
import kd.bos.service.operation.UnSubmit;
import kd.bos.service.operation.Valid;

/**
 * 对象生命周期实现，删除前，缓存数据，删除成功后，出来数据
 *
 */
public class CtOperateBfFacade implements IEntityLifecycleFacade {
    /**
     * Written to only when the owner maps to none of the known operation types.
     */
    private Log log = LogFactory.getLog(CtOperateBfFacade.class);
    /**
     * Null until afterInitialize runs; each hook after that calls it without a null check.
     */
    public ICtBFTrackerEngineProxy trankerEngine;
    public Map<String, Object> operateMetaMap;
    public int bfTrackerOpType;

    public FacadeResult afterInitialize(Map<String, Object> params) {
        MainEntityType mainEntityType =
                params.get("dataEntityType") != null ? (MainEntityType) params.get("dataEntityType") : null;
        // Kept in a field rather than a local, because getOperationType reads its "parameter"
        // entry for the Invalid case.
        operateMetaMap = params.get("operateMetaMap") != null ? (Map<String, Object>) params.get("operateMetaMap") : null;
        OperateOption operateOption =
                params.get("option") != null ? (OperateOption) params.get("option") : null;

        trankerEngine = (ICtBFTrackerEngineProxy) BOTPServiceFactory
                .getPrototypeService(ICtBFTrackerEngineProxy.class);

        IEntityOperateService owner =
                params.get("owner") != null ? (IEntityOperateService) params.get("owner") : null;

        // Must come after operateMetaMap is assigned above, because an Invalid owner reads it.
        bfTrackerOpType = getOperationType(owner);
        trankerEngine.init(mainEntityType, BFTrackerOpType.valueOf(bfTrackerOpType), operateMetaMap, operateOption);

        return getResultSuccess();
    }

    /**
     * 获取操作类型，根据操作服务类型判断
     */
    private int getOperationType(IEntityOperateService owner) {
        // Stays Unknown when owner is null or matches none of the classes below, since instanceof
        // is false for null. The first matching check wins, so the order decides the result for
        // any class that extends another listed one.
        int operationType = BFTrackerOpType.Unknown.getValue();
        if (owner instanceof Save) {
            operationType = BFTrackerOpType.Save.getValue();
        } else if (owner instanceof Draft) {
            operationType = BFTrackerOpType.Draft.getValue();
        } else if (owner instanceof Audit) {
            operationType = BFTrackerOpType.Audit.getValue();
        } else if (owner instanceof UnAudit) {
            operationType = BFTrackerOpType.UnAudit.getValue();
        } else if (owner instanceof Valid) {
            // Valid maps to UnCancel, while Submit and UnSubmit both map to Save and so follow the
            // non-delete hooks.
            operationType = BFTrackerOpType.UnCancel.getValue();
        } else if (owner instanceof Submit) {
            operationType = BFTrackerOpType.Save.getValue();
        } else if (owner instanceof UnSubmit) {
            operationType = BFTrackerOpType.Save.getValue();
        } else if (owner instanceof Delete) {
            operationType = BFTrackerOpType.Delete.getValue();
        } else if (owner instanceof Invalid) {
            // Defaults to Delete and becomes Cancel only when the "parameter" map holds a KeepLink
            // value whose text parses as true, ignoring case. For example, KeepLink "TRUE" gives
            // Cancel, while "yes" or Boolean false gives Delete. A missing parameter map or a
            // missing KeepLink also leaves Delete.
            boolean keepLink = false;
            operationType = BFTrackerOpType.Delete.getValue();
            Map<String, Object> parametar = (Map<String, Object>) operateMetaMap.get("parameter");
            if (parametar != null) {
                Object link = parametar.get("KeepLink");
                if (link != null) {
                    keepLink = Boolean.parseBoolean(link.toString());
                    if (keepLink) {
                        operationType = BFTrackerOpType.Cancel.getValue();
                    } else {
                        operationType = BFTrackerOpType.Delete.getValue();
                    }
                }
            }
        }
        // Unknown is only logged and still returned, so init receives BFTrackerOpType.Unknown.
        if (BFTrackerOpType.Unknown.getValue() == operationType) {
            log.info("未知操作类型，不进行反写。");
        }
        return operationType;
    }

    public FacadeResult afterPreparePropertys(Map<String, Object> params) {
        Object[] ids = params.get("ids") != null ? (Object[]) params.get("ids") : null;
        List<String> fieldKeys = params.get("fieldKeys") != null ? (List<String>) params.get("fieldKeys") : null;

        // A delete skips property preparation; its tracking runs before the transaction in
        // beforeCallOperationTransaction instead.
        if (BFTrackerOpType.Delete.getValue() == bfTrackerOpType) {
            return getResultSuccess();
        }

        trankerEngine.preparePropertys(ids, fieldKeys);

        return getResultSuccess();
    }

    @Override
    public FacadeResult beforeCallOperationTransaction(Map<String, Object> params) {
        DynamicObject[] objs = params.get("objs") != null ? (DynamicObject[]) params.get("objs") : null;
        // Only a delete is tracked here. Every other type is tracked in afterUpdateBillStatus, so
        // for a given op type exactly one of the two hooks calls execute and saveBeforeTrans.
        if (BFTrackerOpType.Delete.getValue() != bfTrackerOpType) {
            return getResultSuccess();
        }
        // 在事务中进行删除操作前，做跨租户追踪记录的保存
        trankerEngine.execute(objs);
        trankerEngine.saveBeforeTrans();
        return getResultSuccess();
    }

    public FacadeResult afterUpdateBillStatus(Map<String, Object> params) {
        DynamicObject[] objs = params.get("objs") != null ? (DynamicObject[]) params.get("objs") : null;
        if (BFTrackerOpType.Delete.getValue() == bfTrackerOpType) {
            return getResultSuccess();
        }
        //保存跟踪
        trankerEngine.execute(objs);
        trankerEngine.saveBeforeTrans();
        return getResultSuccess();
    }

    public FacadeResult beforeExecuteOperate(Map<String, Object> params) {
        // Each of these hooks maps one lifecycle stage to one engine stage: saveBeginTrans before
        // the operation executes, saveTrans after it, saveAfterTrans in callOperation, saveFinally
        // after commit, rollbackSave after a rollback and release at the end.
        trankerEngine.saveBeginTrans();
        return getResultSuccess();
    }

    public FacadeResult afterExecuteOperate(Map<String, Object> params) {
        trankerEngine.saveTrans();
        return getResultSuccess();
    }

    public FacadeResult callOperation(Map<String, Object> params) {
        trankerEngine.saveAfterTrans();
        return getResultSuccess();
    }

    public FacadeResult afterCommit(Map<String, Object> params) {
        trankerEngine.saveFinally();
        return getResultSuccess();
    }

    public FacadeResult afterRelease() {
        trankerEngine.release();
        return getResultSuccess();
    }

    public FacadeResult afterRollback(Map<String, Object> params) {
        trankerEngine.rollbackSave();
        return getResultSuccess();
    }

    /**
     * Builds a new anonymous FacadeResult on each call and sets it, in its instance initializer,
     * to code 3 and success true. No hook here ever reports a failure through its result.
     */
    private FacadeResult getResultSuccess() {
        return new FacadeResult() {

            {
                this.setCode(3);
                this.setSuccess(true);
            }
        };
    }
}
