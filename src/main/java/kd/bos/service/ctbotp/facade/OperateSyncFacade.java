/*
 * Plugs cross-tenant link handling into the entity operation lifecycle. afterInitialize works out
 * a tracker operation type from the class of the running operation service, picks a strategy
 * object for that type, and hands it the entity type and option. Each later lifecycle callback
 * only forwards its parameter map to that strategy and reports success. beforeDoExecute is the
 * exception: when the system switch, the custom switch and the operation option all ask for it, it
 * looks up which data entities have cross-tenant source bills, adds a fatal error to the operation
 * result for each one found, and returns the failure result.
 */
package kd.bos.service.ctbotp.facade;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.IEntityOperateService;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidationErrorInfo;
import kd.bos.facade.FacadeResult;
import kd.bos.facade.entity.IEntityLifecycleFacade;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.botp.track.BFTrackerOpType;
import kd.bos.service.ctbotp.service.CtBillLkServiceHelper;
import kd.bos.service.operation.Audit;
import kd.bos.service.operation.Delete;
import kd.bos.service.operation.Draft;
import kd.bos.service.operation.EntityOperateService;
import kd.bos.service.operation.Invalid;
import kd.bos.service.operation.Save;
import kd.bos.service.operation.Submit;
import kd.bos.service.operation.UnAudit;
import kd.bos.service.operation.UnSubmit;
import kd.bos.service.operation.Valid;
import kd.bos.util.CtCustomParamsUtil;

public class OperateSyncFacade implements IEntityLifecycleFacade {
    private Log log = LogFactory.getLog(OperateSyncFacade.class);
    private final static String BOS_MSERVICE_CTBOTP = "bos-mservice-ctbotp";
    /**
     * Filled from the afterInitialize parameters and read by getOperationType when the operation
     * is Invalid, where its parameter entry decides between Cancel and Delete.
     */
    public Map<String, Object> operateMetaMap;
    /**
     * Assigned only in afterInitialize, and every other lifecycle method except beforeDoExecute
     * delegates to it, so afterInitialize has to run first.
     */
    private ICtBotpOperateService iCtBotpOperateService;
    public int opType;

    @Override
    public FacadeResult afterInitialize(Map<String, Object> params) {
        log.info("OperateSyncFacade.afterInitialize");
        OperateOption operateOption;
        MainEntityType mainEntityType = params.get("dataEntityType") != null ? (MainEntityType) params.get("dataEntityType") : null;
        operateOption = params.get("option") != null ? (OperateOption) params.get("option") : null;
        operateMetaMap = params.get("operateMetaMap") != null ? (Map<String, Object>) params.get("operateMetaMap") : null;
        IEntityOperateService owner = params.get("owner") != null ? (IEntityOperateService) params.get("owner") : null;
        // operateMetaMap must be assigned above before this call, since the Invalid branch of
        // getOperationType reads it.
        opType = this.getOperationType(owner);

        this.iCtBotpOperateService = getCtBotpOperateService(opType);
        // The chosen strategy receives the entity type, the option and the type code; either of
        // the first two is null when absent from the parameter map.
        this.iCtBotpOperateService.afterInitialize(mainEntityType, operateOption, opType);

        return this.getResultSuccess();
    }

    /**
     * The first matching instanceof branch decides the code, and anything unmatched stays Unknown.
     * Several operations share a code: Submit and UnSubmit both map to Save, Valid maps to
     * UnCancel, and Invalid starts as Delete.
     */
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
            operationType = BFTrackerOpType.UnCancel.getValue();
        } else if (owner instanceof Submit) {
            operationType = BFTrackerOpType.Save.getValue();
        } else if (owner instanceof UnSubmit) {
            operationType = BFTrackerOpType.Save.getValue();
        } else if (owner instanceof Delete) {
            operationType = BFTrackerOpType.Delete.getValue();
        } else if (owner instanceof Invalid) {
            boolean keepLink = false;
            Object link;
            operationType = BFTrackerOpType.Delete.getValue();
            // An Invalid operation can keep its links through the KeepLink parameter. The value
            // goes through Boolean.parseBoolean, so "true" in any letter case gives Cancel, while
            // "false", "yes" or any other text gives Delete. A missing parameter map or key leaves
            // Delete.
            Map<String, Object> parametar = (Map<String, Object>) operateMetaMap.get("parameter");
            if (parametar != null) {
                link = parametar.get("KeepLink");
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
            log.info("未知操作类型，不进行反写。");
        }
        return operationType;
    }

    /**
     * Only the Save code selects CtSaveOperateSeviceImpl, so given the mapping above it also
     * covers Submit and UnSubmit. All other codes, Unknown included, get CtBotpOperateSevice, and
     * a new instance is made on each call.
     */
    private ICtBotpOperateService getCtBotpOperateService(int opType) {
        if (BFTrackerOpType.Save.getValue() == opType) {
            return new CtSaveOperateSeviceImpl();
        }
        return new CtBotpOperateSevice();
    }

    /**
     * 操作选项中是否要求进行跨租户源单检查。
     *
     * @param operateOption
     */
    private boolean isCheckCtBotpLk(IEntityOperateService owner, OperateOption operateOption) {
        // The check is opt-in per operation: a null option or a missing ischeckctbotplk variable
        // reads as "false", and only a value that parses as true enables it.
        if (operateOption != null
                && Boolean.parseBoolean(operateOption.getVariableValue("ischeckctbotplk", "false"))) {
            return true;
        }
        return false;
    }

    private boolean isReverseOpType(IEntityOperateService owner) {
        if (owner instanceof Delete) {
            return true;
        } else if (owner instanceof Invalid) {
            return true;
        } else if (owner instanceof UnSubmit) {
            return true;
        } else if (owner instanceof UnAudit) {
            return true;
        }
        return false;
    }

    private String getOperationName(IEntityOperateService owner, String operationKey) {
        // Defaults to the operation key, so an owner of none of the listed types, or null, yields
        // the key itself. The Delete, Invalid, UnSubmit and UnAudit casts are tried before the
        // general EntityOperateService one.
        String opName = operationKey;
        if (owner instanceof Delete) {
            opName = ((Delete) owner).getOpName();
        } else if (owner instanceof Invalid) {
            opName = ((Invalid) owner).getOpName();
        } else if (owner instanceof UnSubmit) {
            opName = ((UnSubmit) owner).getOpName();
        } else if (owner instanceof UnAudit) {
            opName = ((UnAudit) owner).getOpName();
        } else if (owner instanceof EntityOperateService) {
            opName = ((EntityOperateService) owner).getOpName();
        }
        return opName;
    }

    /**
     * 是否开启跨租户源单检查（系统参数与自定义参数均开启时）
     */
    private boolean checkHasBiilLk() {
        // An unset system property counts as true, leaving the custom parameter to decide; the
        // check runs only when both are true.
        boolean sysParams = Boolean.parseBoolean(System.getProperty("KEY_CTBOTP_CHECK_HASBILLLK", "true"));
        boolean customParams = CtCustomParamsUtil.getCustomParamsParam("KEY_CTBOTP_CHECK_HASBILLLK");
        return sysParams && customParams;
    }

    @Override
    public FacadeResult beforeCallOperationTransaction(Map<String, Object> params) {
        this.iCtBotpOperateService.beforeCallOperationTransaction(params);
        return this.getResultSuccess();
    }

    @Override
    public FacadeResult beforeExecuteOperate(Map<String, Object> params) {
        this.iCtBotpOperateService.beforeExecuteOperate(params);
        return this.getResultSuccess();
    }

    @Override
    public FacadeResult afterExecuteOperate(Map<String, Object> params) {
        this.iCtBotpOperateService.afterExecuteOperate(params);
        return this.getResultSuccess();
    }

    @Override
    public FacadeResult callOperation(Map<String, Object> params) {
        this.iCtBotpOperateService.callOperation(params);
        return this.getResultSuccess();
    }

    @Override
    public FacadeResult afterCommit(Map<String, Object> params) {
        this.iCtBotpOperateService.afterCommit(params);
        return this.getResultSuccess();
    }

    @Override
    public FacadeResult afterRollback(Map<String, Object> params) {
        this.iCtBotpOperateService.afterRollback(params);
        return this.getResultSuccess();
    }

    @Override
    public FacadeResult afterRelease() {
        this.iCtBotpOperateService.afterRelease();
        return this.getResultSuccess();
    }

    /**
     * 检查单据是否存在跨租户源单，存在时记录错误并返回失败结果。
     *
     * @param params
     */
    @Override
    public FacadeResult beforeDoExecute(Map<String, Object> params) {
        // Three cheap tests come before any lookup: the global switches, the per-operation option
        // and the key type. Failing any of them lets the operation proceed with success.
        if (!this.checkHasBiilLk()) {
            return this.getResultSuccess();
        }

        IEntityOperateService owner = params.get("owner") != null ? (IEntityOperateService) params.get("owner") : null;
        OperateOption operateOption = params.get("option") != null ? (OperateOption) params.get("option") : null;
        boolean isCheckCtBotpLk = this.isCheckCtBotpLk(owner, operateOption);
        if (!isCheckCtBotpLk) {
            return this.getResultSuccess();
        }

        MainEntityType mainEntityType = (MainEntityType) params.get("mainEntityType");
        // Only entities whose primary key is a LongProp are checked, which is what lets the loop
        // below cast each pk value to Long.
        if (!(mainEntityType.getPrimaryKey() instanceof LongProp)) {
            return this.getResultSuccess();
        }
        DynamicObject[] dynCol = (DynamicObject[]) params.get("dataEntities");

        // The message shows the bill number. That is the entity's bill-number field when the type
        // is a BillEntityType with a non-blank field key; otherwise it is the pk as text, so a pk
        // of 1001 on a non-bill entity is shown as "1001".
        String billNoFldKey = "";
        if (mainEntityType instanceof BillEntityType) {
            billNoFldKey = ((BillEntityType) mainEntityType).getBillNo();
        }
        String tEntityKey = mainEntityType.getName();
        String tenantCode = RequestContext.get().getTenantCode();
        String accountId = RequestContext.get().getAccountId();
        List<Long> pkList = new ArrayList<>(dynCol.length);
        Map<Object, String> billNos = new HashMap<>(dynCol.length);
        for (DynamicObject dyn : dynCol) {
            pkList.add((Long) dyn.getPkValue());
            String billNo = String.valueOf(dyn.getPkValue());
            if (StringUtils.isNotBlank(billNoFldKey)) {
                billNo = dyn.getString(billNoFldKey);
            }
            billNos.put(dyn.getPkValue(), billNo);
        }
        // A single batch lookup covers all pks. It is scoped to the current tenant code, account
        // id and entity name, and returns for each pk whether a cross-tenant source bill exists.
        Map<Long, Boolean> hasCtBillLkMap = CtBillLkServiceHelper.hasCtBillLksUp(tenantCode, accountId, tEntityKey, pkList);

        final OperationResult operationResult = (OperationResult) params.get("operationResult");
        boolean hasCtBillLks = false;
        String operationKey = (String) params.get("operationKey");
        String operationName = this.getOperationName(owner, operationKey);
        // Every flagged pk gets its own fatal error rather than stopping at the first, so one call
        // reports all blocked bills. Each message fills the bill number and the operation name
        // into the localized template.
        for (Map.Entry<Long, Boolean> hasCtBillLkEntry : hasCtBillLkMap.entrySet()) {
            Long pk = hasCtBillLkEntry.getKey();
            Boolean hasCtBillLkEntryValue = hasCtBillLkEntry.getValue();
            if (hasCtBillLkEntryValue) {
                String billNo = billNos.get(pk);
                String msg = String.format(ResManager.loadKDString("%1$s：存在跨租户源单，不允许%2$s。", "OperateSyncFacade_0", BOS_MSERVICE_CTBOTP, new Object[0]), billNo, operationName);
                operationResult.addErrorInfo(new ValidationErrorInfo("", pk, 0, 0, "hasCtBillLk", operationName, msg, ErrorLevel.FatalError));
                hasCtBillLks = true;
            }
        }

        // A single flagged bill is enough to make the whole batch return the failure result.
        if (hasCtBillLks) {
            return this.getResultFail();
        }
        return this.getResultSuccess();
    }

    /**
     * Both results are built as anonymous subclasses whose initializer sets the code and the
     * success flag. They differ only in the code: 3 here and 6 for getResultFail.
     */
    private FacadeResult getResultSuccess() {
        FacadeResult result = new FacadeResult() {
            {
                this.setCode(3);
                this.setSuccess(true);
            }
        };
        return result;
    }

    private FacadeResult getResultFail() {
        FacadeResult result = new FacadeResult() {
            {
                this.setCode(6);
                this.setSuccess(true);
            }
        };
        return result;
    }
}
