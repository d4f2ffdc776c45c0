/*
 * Entry point that decides the main org of a converted target bill and writes it into the draw
 * model. It builds one shared context, permission manager and handover manager, then three steps
 * that getMainOrg tries in order. The order is the mapping field, then the default org id checked
 * against permissions, then the target bill's default value. The first non-null result wins, and
 * if every step returns null the result is empty. setMainOrgMapping must be called before
 * setMainOrgForModel for the mapping step to take part.
 */
package kd.bos.service.ctbotp.save.org;

import com.google.common.annotations.VisibleForTesting;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.property.MainOrgProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.ctbotp.business.datamodel.CtDrawDataModel;
import kd.bos.service.ctbotp.convert.report.ICtBuildDetailReport;
import kd.bos.service.ctbotp.save.CtSaveContext;
import kd.bos.service.ctbotp.save.CtSaveResultManager;
import kd.bos.service.ctbotp.save.mapping.ICtSaveMappingField;

/**
 * @Description: 计算转换单据的主组织 无主组织、映射字段、参数字段、单据自身 优先级递减
 */

public class CtSaveSetMainOrgManager {

    private static final String BOS_MSERVICE_BOTP = "bos-mservice-botp";

    private static final Log log = LogFactory.getLog(CtSaveSetMainOrgManager.class);

    private CtSaveMainOrgContext context;

    private CtDrawDataModel modelProxy;

    private CtSavePermOrgManager permOrgManager;

    private CtSaveHandoverOrgManager handoverOrgManager;


    private CtSaveGetMainOrgProcess pushargsProcess;

    private CtSaveGetMainOrgProcess defaulProcess;
    //使用映射字段配置取值的一方
    private CtSaveGetMainOrgProcess mappingProcess;


    public CtSaveSetMainOrgManager(CtSaveContext ruleContext,
                                   CtSaveResultManager ctSaveResultManager,
                                   MainOrgProp mainOrgProp, CtDrawDataModel modelProxy, Long defOrgId,
                                   ICtBuildDetailReport buildReport) {
        this.context = new CtSaveMainOrgContext(ruleContext, ctSaveResultManager, mainOrgProp, modelProxy, defOrgId, buildReport);
        this.permOrgManager = new CtSavePermOrgManager(context);
        this.handoverOrgManager = new CtSaveHandoverOrgManager();

        this.mappingProcess = new CtSaveGetMainOrgForMapping(context, permOrgManager, handoverOrgManager);
        this.pushargsProcess = new CtSaveGetMainOrgForOrgId(context, permOrgManager, handoverOrgManager);
        this.defaulProcess = new CtSaveGetMainOrgForDefaul(context, permOrgManager, handoverOrgManager);
    }

    /**
     * @Description: 处理保存转换单据时需要补充的主组织信息，包含组织交接逻辑
     * @Params: errMessage 失败时追加的错误信息
     */
    public boolean setMainOrgForModel(StringBuilder errMessage) {
        // Returns true only when an org was found and stored under the property name. A failure
        // appends its message only for BREAK_REPORT or NORMAL_REPORT. An empty or zero result
        // returns false and appends nothing.
        CtSaveMainOrgResult result = getMainOrg();
        log.info("获取主组织信息：" + SerializationUtils.toJsonString(result));
        if (result.isFail()) {
            if (result.getFailType() == CtSaveMainOrgResult.FailType.BREAK_REPORT) {
                errMessage.append(result.getFailMessage());
            }
            if (result.getFailType() == CtSaveMainOrgResult.FailType.NORMAL_REPORT) {
                errMessage.append(result.getFailMessage());
            }
            return false;
        }
        // Covers the empty result, for example when there is no main-org property or no step found
        // a valid org.
        if (result.getOrgId() == null || result.getOrgId() == 0) {
            return false;
        }
        log.info("设置主组织信息：" + context.getMainOrgProp().getName() + SerializationUtils.toJsonString(result.getOrgId()));
        // The chosen id is published as a context variable keyed by the property name, which
        // getMainOrg removes at the start of the next run.
        context.getModelProxy().putContextVariable(context.getMainOrgProp().getName(), result.getOrgId());
        return true;
    }

    private CtSaveMainOrgResult getMainOrg() {
        CtSaveMainOrgResult resultFromParam = checkParams();
        if (resultFromParam != null) {
            return resultFromParam;
        }
        // 删除缓存
        context.getModelProxy().removeContextVariable("SELECT_ORG_ID");
        context.getModelProxy().removeContextVariable(context.getMainOrgProp().getName());
        // 补充默认有权限组织上下文
        if (permOrgManager.isHasRight(context.getConvertContext())) {
            context.getModelProxy().putContextVariable("hasright", String.valueOf(true));
        }
        // Any non-null result stops the chain, including a mapping failure, so a failed mapping
        // never falls back to the default org.
        CtSaveMainOrgResult resultFromMapping = mappingProcess.getMainOrgId();
        if (resultFromMapping != null) {
            return resultFromMapping;
        }
        CtSaveMainOrgResult resultFromPush = pushargsProcess.getMainOrgId();
        if (resultFromPush != null) {
            return resultFromPush;
        }
        // 如果主组织值为空，取默认组织
        CtSaveMainOrgResult resultFromDef = defaulProcess.getMainOrgId();
        if (resultFromDef != null) {
            return resultFromDef;
        }
        return buildFailResult();
    }

    @VisibleForTesting
    protected CtSaveMainOrgResult checkParams() {
        if (context.getMainOrgProp() == null) {
            return CtSaveMainOrgResult.empty();
        }
        return null;
    }

    /**
     * @Description: 构建不符合状态下的失败结果
     */
    private CtSaveMainOrgResult buildFailResult() {
        return CtSaveMainOrgResult.empty();
    }

    private void addErrorReport(List<DynamicObject> sourceRows, String failMessage) {
        for (DynamicObject object : sourceRows) {

        }
    }

    public CtSaveMainOrgContext getContext() {
        return context;
    }

    public void setContext(CtSaveMainOrgContext context) {
        this.context = context;
    }

    /**
     * Enables the mapping step; without it the mapping step returns null and the chain starts at
     * the default org id.
     */
    public void setMainOrgMapping(ICtSaveMappingField ctSaveMappingField) {
        this.context.setMappingMainOrg(ctSaveMappingField);
    }
}
