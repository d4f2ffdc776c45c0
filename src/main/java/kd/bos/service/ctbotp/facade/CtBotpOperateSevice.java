/*
 * Hooks run around an entity operation for cross-system sync tracking, with state kept in an
 * OperateSyncContext. init records the operation type, option and entity. It enables further work
 * only when upward sync routes exist for the entity under the current tenant and account.
 * callOperation then checks for a configured tracker table through hasCttcTable, which also fills
 * the context's tracker types, db service and main table id, before handing off to
 * CtTcSevice.deleteTc. The remaining hooks are empty here so that subclasses can override them.
 */
package kd.bos.service.ctbotp.facade;

import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.ctbotp.sync.CtSyncRouteService;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.CtLinkSetElement;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.entity.ctbotp.sync.SyncRoute;
import kd.bos.entity.operate.IEntityOperateService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.botp.track.BFTrackerOpType;
import kd.bos.service.ctbotp.helper.CtBFTrackerDbService;
import kd.bos.service.ctbotp.helper.CtTrackerTypes;
import kd.bos.service.operation.Audit;
import kd.bos.service.operation.Delete;
import kd.bos.service.operation.Draft;
import kd.bos.service.operation.Invalid;
import kd.bos.service.operation.Save;
import kd.bos.service.operation.Submit;
import kd.bos.service.operation.UnAudit;
import kd.bos.service.operation.UnSubmit;
import kd.bos.service.operation.Valid;
import kd.bos.servicehelper.CtConvertMetaServiceHelper;
import kd.bos.util.CollectionUtils;

public class CtBotpOperateSevice implements ICtBotpOperateService {
    private Log log = LogFactory.getLog(CtBotpOperateSevice.class);
    /**
     * Shared by every hook on this instance, so values set in one phase are visible in later ones.
     */
    protected OperateSyncContext context = new OperateSyncContext();
    public Map<String, Object> operateMetaMap;

    protected final static String FORMID_CTBOTP_LINK = "bos_ctbotp_billlk";

    @Override
    public void init(OperateOption operateOption, int bfTrackerOpType, MainEntityType mainEntityType) {
        // With an Unknown type the context is left untouched, so continueExecution keeps its
        // default value.
        if (BFTrackerOpType.Unknown.getValue() != bfTrackerOpType) {
            this.context.setOpType(bfTrackerOpType);
            this.context.setOperateOption(operateOption);
            this.context.setEntityKey(mainEntityType.getName());
            this.context.setMainEntityType(mainEntityType);
            this.context.setContinueExecution(this.isCTSyncService(mainEntityType));
        }
    }

    private int getOperationType(IEntityOperateService owner) {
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
            // Valid maps to UnCancel, and Submit and UnSubmit both map to Save.
            operationType = BFTrackerOpType.UnCancel.getValue();
        } else if (owner instanceof Submit) {
            operationType = BFTrackerOpType.Save.getValue();
        } else if (owner instanceof UnSubmit) {
            operationType = BFTrackerOpType.Save.getValue();
        } else if (owner instanceof Delete) {
            operationType = BFTrackerOpType.Delete.getValue();
        } else if (owner instanceof Invalid) {
            boolean keepLink = false;
            operationType = BFTrackerOpType.Delete.getValue();

            // Reads operateMetaMap, which must already be set when an Invalid operation reaches
            // this branch. KeepLink set to true gives Cancel; otherwise the result stays Delete.
            Map<String, Object> parametar = (Map<String, Object>) this.operateMetaMap.get("parameter");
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
        if (BFTrackerOpType.Unknown.getValue() == operationType) {
            this.log.info("未知操作类型。");
        }
        return operationType;
    }

    /**
     * Relies on trackerTypes and a BillEntityType main type already being in the context.
     * hasCttcTable sets the tracker types before calling this.
     */
    private CtBFTrackerDbService createDbService() {
        CtBFTrackerDbService db = new CtBFTrackerDbService();
        db.setTrackerTypes(this.context.getTrackerTypes());
        db.setTargetSubMainType((BillEntityType) this.context.getMainEntityType());
        return db;
    }

    @Override
    public void afterInitialize(MainEntityType mainEntityType, OperateOption operateOption, int opType) {
        this.log.info("OperateSyncFacade.afterInitialize");
        this.init(operateOption, opType, mainEntityType);
    }

    @Override
    public void beforeCallOperationTransaction(Map<String, Object> params) {
    }

    @Override
    public void beforeExecuteOperate(Map<String, Object> params) {
    }

    @Override
    public void afterExecuteOperate(Map<String, Object> params) {

    }

    @Override
    public void callOperation(Map<String, Object> params) {
        // Short-circuit evaluation means the link-set lookup and context setup run only when sync
        // routes exist.
        if (this.context.isContinueExecution() && hasCttcTable()) {
            CtTcSevice.deleteTc(params, this.context);
        }
    }

    protected boolean hasCttcTable() {
        CtLinkSetElement ctLinkSetElement = CtConvertMetaServiceHelper.loadCtLinkSet(this.context.getMainEntityType().getName());
        if(ctLinkSetElement != null) {//没有关联配置时不进行后续处理
            // The tracker types must be stored before createDbService runs, because it copies them
            // from the context.
            if(!StringUtils.isEmpty(ctLinkSetElement.getCtTrackerTable())) {//配置了变更追踪表时，准备追踪数据服务
                CtTrackerTypes trackerTypes = CtTrackerTypes.buildTrackerTypes((BillEntityType) this.context.getMainEntityType());
                this.context.setTrackerTypes(trackerTypes);
                this.context.setDbService(createDbService());
                TableDefine tableDefine = this.context.getDbService().loadTableDefine(this.context.getMainEntityType().getName());
                this.context.setMainTableId(tableDefine.getTableId());
                return true;
            }else{
                return false;
            }
        }else{
            return false;
        }
    }

    @Override
    public void afterCommit(Map<String, Object> params) {
    }

    @Override
    public void afterRollback(Map<String, Object> params) {

    }

    @Override
    public void afterRelease() {

    }

    protected boolean isCTSyncService(MainEntityType mainEntityType) {
        if (mainEntityType == null) {
            return false;
        }
        String entityNumber = mainEntityType.getName();
        // Routes are looked up per tenant, account and entity number. An empty or null list
        // disables further processing.
        List<SyncRoute> syncRoutes = CtSyncRouteService.getSyncRouteUp(RequestContext.get().getTenantId(), RequestContext.get().getAccountId(), entityNumber);
        if (CollectionUtils.isEmpty(syncRoutes)) {
            return false;
        }
        return true;

    }
}
