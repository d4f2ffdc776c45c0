/*
 * Holds the state shared by one main-org calculation: the main-org property, the draw model used
 * for context variables, the default org, the conversion context and the optional mapping field.
 * The manager creates one instance and passes it to the permission manager and to every source
 * step. Values written through the setters (mapping field, default org) are therefore seen by all
 * of them. The target bill type is captured from the conversion context at construction.
 */
package kd.bos.service.ctbotp.save.org;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.property.MainOrgProp;
import kd.bos.service.ctbotp.business.datamodel.CtDrawDataModel;
import kd.bos.service.ctbotp.convert.compiler.CtLinkEntityMap;
import kd.bos.service.ctbotp.convert.report.ICtBuildDetailReport;
import kd.bos.service.ctbotp.save.CtSaveContext;
import kd.bos.service.ctbotp.save.CtSaveResultManager;
import kd.bos.service.ctbotp.save.mapping.ICtSaveMappingField;

/**
 *@Description: 保存主组织需要的内容
 */
class CtSaveMainOrgContext {
    /**
     * Null means the target bill has no main org; the manager then returns an empty result without
     * running any step.
     */
    private MainOrgProp mainOrgProp;
    // 当前外层转换的行
    private DynamicObject activeRow;
    // 当前转换的model
    private CtDrawDataModel modelProxy;
    // 需要默认的主组织，参数带出主组织和目标单本身的组织，可能为空
    private Long defOrgId;
    // 生成详细错误（1.路由 2.主表和明细映射 3.单据转换）
    private ICtBuildDetailReport buildReport;
    // 转换上下文对象
    private CtSaveContext convertContext;
    // 映射字段主组织
    private ICtSaveMappingField mappingMainOrg;

    /**
     * Copied once in the constructor and left null when no conversion context is given;
     * setConvertContext does not refresh it.
     */
    private BillEntityType targetMainType;

    /**
     * All fields stay null here; only activeRow, the mapping field, the default org and the
     * conversion context have setters.
     */
    public CtSaveMainOrgContext() {

    }


    public CtSaveMainOrgContext(CtSaveContext ruleContext,
                                CtSaveResultManager ruleResultManager,
                                MainOrgProp mainOrgProp, CtDrawDataModel modelProxy, Long defOrgId,
                                ICtBuildDetailReport buildReport) {
        this.mainOrgProp = mainOrgProp;
        this.defOrgId = defOrgId;
        this.buildReport = buildReport;
        this.modelProxy = modelProxy;
        this.convertContext = ruleContext;
        if (convertContext != null) {
            targetMainType = convertContext.getTargetMainType();
        }

    }

    public MainOrgProp getMainOrgProp() {
        return mainOrgProp;
    }

    public Long getDefOrgId() {
        return defOrgId;
    }

    public ICtBuildDetailReport getBuildReport() {
        return buildReport;
    }

    public DynamicObject getActiveRow() {
        return activeRow;
    }

    public void setActiveRow(DynamicObject activeRow) {
        this.activeRow = activeRow;
    }



    public CtDrawDataModel getModelProxy() {
        return modelProxy;
    }

    public CtLinkEntityMap getLinkEntityMap() {
        return null;
    }

    public ICtSaveMappingField getMappingMainOrg() {
        return mappingMainOrg;
    }

    public void setMappingMainOrg(ICtSaveMappingField mappingMainOrg) {
        this.mappingMainOrg = mappingMainOrg;
    }

    public BillEntityType getTargetMainType() {
        return targetMainType;
    }

    /**
     * Also written by the default step, which stores its computed default here so it is calculated
     * only once.
     */
    public void setDefOrgId(Long defOrgId) {
        this.defOrgId = defOrgId;
    }

    public CtSaveContext getConvertContext() {
        return convertContext;
    }

    public void setConvertContext(CtSaveContext convertContext) {
        this.convertContext = convertContext;
    }
}
