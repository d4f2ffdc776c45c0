/*
 * Maps dependent entity fields onto the target extended data entities, one dependent entity map at
 * a time. For each map, it creates a fresh batch request manager and walks the map's target fields
 * by target entity path. It finds the target entities whose key is the path's last segment, and
 * runs each mapping field in two passes: first with batch pre-call on, then off. After all fields
 * of a map are done, the queued batch requests are run in a fixed order. If the organization
 * separation batch fails, the next action is marked to be skipped.
 */
package kd.bos.service.ctbotp.convert.actions;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.ctbotp.CtExtendedDataEntity;
import kd.bos.entity.ctbotp.CtExtendedDataEntitySet;
import kd.bos.entity.ctbotp.constants.CtPushProcessEnum;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.ctbotp.convert.CtConvertContext;
import kd.bos.service.ctbotp.convert.CtConvertResultManager;
import kd.bos.service.ctbotp.convert.batchrequest.CtBatchRequestManager;
import kd.bos.service.ctbotp.convert.compiler.CtDependEntityMap;
import kd.bos.service.ctbotp.convert.mapping.ICtMappingField;

/**
 * 映射依赖字段
 */
public class CtMappingDependFieldAction extends AbstractCtConvertAction {

    private static final Log log = LogFactory.getLog(CtMappingDependFieldAction.class);

    /**
     * Replaced for each dependent entity map, so doBatchRequests always works on the manager
     * created for the map currently being processed.
     */
    private CtBatchRequestManager batchRequestManager;


    public CtMappingDependFieldAction(CtConvertContext context, CtConvertResultManager resultManager) {
        super(context, resultManager);
    }

    @Override
    public void setProcess() {
        this.resultManager.setCtPushProcessEnum(CtPushProcessEnum.CtMappingDependFieldAction);
    }

    @Override
    protected void doAction() {
        super.doAction();

        CtExtendedDataEntitySet targetExtDataSet = getTargetExtendedDataEntities();

        for (CtDependEntityMap entityMap : ruleContext.getRuleCompiler().getDependEntityMaps().values()) {
            createBatchRequestHandlers(entityMap);

            Map<String, DynamicProperty> srcFldPropertys = entityMap.getSrcFldPropertys();

            // 映射依赖实体字段
            for (Map.Entry<String, List<ICtMappingField>> entityItem : entityMap.getTargetFields().entrySet()) {
                String entityType = entityItem.getKey();
                List<ICtMappingField> mappingFields = entityItem.getValue();

                String[] targetEntityArr = entityType.split("\\|");
                // For example, "billhead|entry" gives "entry". A plain "billhead" is replaced by
                // the target entity number, because head data entities are keyed by that number.
                String entryTypeKey = targetEntityArr[targetEntityArr.length - 1];
                if ("billhead".equals(entryTypeKey)) {
                    entryTypeKey = context.getTargetEntityNumber();
                }
                CtExtendedDataEntity[] targetExtDataEntitys = targetExtDataSet.FindByEntityKey(entryTypeKey);

                for (ICtMappingField mappingField : mappingFields) {
                    CtMappingDependFieldValue mappingDependFieldValue = new CtMappingDependFieldValue(targetExtDataEntitys, mappingField, srcFldPropertys, batchRequestManager, getContext(), entityMap, entityMap.getBaseDataPropInfoMap());
                    // The same value object runs prepBillAndCalc twice, first with batch pre-call
                    // set to true and then with it set to false.
                    mappingDependFieldValue.setBatchPreCall(true)
                            .prepBillAndCalc();
                    mappingDependFieldValue.setBatchPreCall(false)
                            .prepBillAndCalc();
                }
            }

            // Runs once per dependent entity map, after all of that map's fields have been
            // processed.
            doBatchRequests();
        }

    }

    private void createBatchRequestHandlers(CtDependEntityMap entityMap) {
        batchRequestManager = new CtBatchRequestManager();
        batchRequestManager.initialize(ruleContext, ruleResultManager, entityMap);
    }

    private void doBatchRequests() {
        batchRequestManager.batchSetBasedataValue();
        // A failed organization separation batch only sets the skip flag. The remaining batch
        // steps below still run.
        if (batchRequestManager.getBatchOrgSepr().isFail()){
            setSkipNextAction(true);
        }

        // 后置处理
        batchRequestManager.batchAfterSetBasedataValue();

        // 批量取单据数据
        batchRequestManager.batchSetRefBillValue();
        // 批量设置辅助属性数据
        batchRequestManager.batchSetFlexValue();
        // 批量取分类字段
        batchRequestManager.batchSetItemClassValue();
        // 批量设置基础资料字段值
        batchRequestManager.batchSetBaseDataValue();
        // 批量設置附件字段
        batchRequestManager.batchSetAttachmentValue();
    }

}
