/*
 * Fills the target bills' fields from the rule's field mappings, then runs the queued batch
 * requests. doAction reads the compiled link entity map and creates one CtBatchRequestManager
 * shared by every CtMappingFieldValue. For each target entity, every mapped field is calculated
 * twice: first in batch pre-call mode, then normally. Once all fields are done, doBatchRequest
 * runs the manager's batch steps in a fixed order. A failure in the organization or reference-bill
 * batch marks the following actions to be skipped.
 */
package kd.bos.service.ctbotp.convert.actions;

import java.util.List;
import java.util.Map;

import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.ctbotp.BaseDataPropInfo;
import kd.bos.entity.ctbotp.CtExtendedDataEntity;
import kd.bos.entity.ctbotp.CtExtendedDataEntitySet;
import kd.bos.entity.ctbotp.constants.CtPushProcessEnum;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.ctbotp.convert.CtConvertContext;
import kd.bos.service.ctbotp.convert.CtConvertResultManager;
import kd.bos.service.ctbotp.convert.batchrequest.CtBatchRequestManager;
import kd.bos.service.ctbotp.convert.compiler.CtLinkEntityMap;
import kd.bos.service.ctbotp.convert.mapping.ICtMappingField;

/**
 * 映射字段处理
 *
 * 取值过程：
 * 1、首先检查字段映射关系，是否可以从转换中获取(字段映射未直接设置关联关系)，如：
 *    1）单据转换结果中包含字段，直接取单据转换结果；如：源单和目标单均含有客户，可以通过 billlist.cust.cust2 进行指定；
 *    2）单据转换结果字段不含有，源单字段包含，直接取源单字段避免重新关联查询，如：tb_billlist.amount.amount或tb_billlist.amountandtax.amountandtax；
 * 2、如果字段映射含有关联关系，则根据关联关系进行取值；
 * 3、如果字段映射为目标字段直接为源单字段，则直接取值，避免重复关联查询；
 * 4、其它情况，根据字段映射按照关联关系及主键关联查询取值；
 *
 */
public class CtMappingFieldAction extends AbstractCtConvertAction {

    private static final Log log = LogFactory.getLog(CtMappingFieldAction.class);

    /**
     * Assigned at the start of doAction. It must be set before createBatchRequestHandlers, which
     * passes it to the manager.
     */
    private CtLinkEntityMap linkEntityMap = null;

    /**
     * Shared by every CtMappingFieldValue built in doAction. It collects requests that
     * doBatchRequest later executes.
     */
    private CtBatchRequestManager batchRequestManager;

    public CtMappingFieldAction(CtConvertContext context, CtConvertResultManager resultManager) {
        super(context, resultManager);
    }

    @Override
    public void setProcess() {
        resultManager.setCtPushProcessEnum(CtPushProcessEnum.CtMappingFieldAction);
    }

    @Override
    protected void doAction() {
        super.doAction();

        // The source field properties and base data info below both come from this map. The batch
        // manager reads it as well, so this assignment has to come first.
        linkEntityMap = ruleContext.getRuleCompiler().getLinkEntityMap();
        Map<String, DynamicProperty> srcFldPropertys = linkEntityMap.getSrcFldPropertys();
        Map<String, BaseDataPropInfo> baseDataPropInfoMap = linkEntityMap.getBaseDataPropInfoMap();
        CtExtendedDataEntitySet targetExtDataSet = getTargetExtendedDataEntities();

        // 创建字段批处理任务
        createBatchRequestHandlers();
        // 根据映射关系设置字段值
        for (Map.Entry<String, List<ICtMappingField>> entityItem : linkEntityMap.getTargetFields().entrySet()) {
            String entityType = entityItem.getKey();
            // 独立实体取最后的实体作为主实体
            String[] entityArr = entityType.split("\\|");
            String entityKey = entityArr[entityArr.length - 1];
            // 处理单据头字段
            if (entityKey.contains("billhead")) {
                // A billhead key is replaced by the target entity number from the push args,
                // because head-level extended entities are stored under that number.
                entityKey = context.getCtPushArgs().getTargetEntityNumber();
            }

            List<ICtMappingField> mappingFields = entityItem.getValue();

            // 根据实体类型获取相关的扩展数据对象
            CtExtendedDataEntity[] targetExtDataEntitys = targetExtDataSet.FindByEntityKey(entityKey);
            for (ICtMappingField mappingField : mappingFields) {
                // A null dependency map is passed because this value class reads the ConvertSource
                // rows and never the join keys.
                CtMappingFieldValue mappingFieldValue = new CtMappingFieldValue(targetExtDataEntitys, mappingField, srcFldPropertys, batchRequestManager, getContext(), null, baseDataPropInfoMap);
                // The pre-call pass runs before the normal pass for each field in turn. Both
                // passes use the same value object, whose flag is switched between them.
                mappingFieldValue.setBatchPreCall(true).prepBillAndCalc();
                mappingFieldValue.setBatchPreCall(false).prepBillAndCalc();
            }
        }
        // 批量赋值
        doBatchRequest();
    }

    /**
     * 创建批量处理工具
     */
    private void createBatchRequestHandlers() {
        // 批量接口处理工具，包含组织间结算，基础资料标准取值等
        batchRequestManager = new CtBatchRequestManager();
        // Initialization needs the rule context, the rule result manager and linkEntityMap, so it
        // runs after linkEntityMap is assigned.
        batchRequestManager.initialize(ruleContext, ruleResultManager, linkEntityMap);
    }

    /**
     * 批量执行相关请求
     */
    private void doBatchRequest() {
        // 批量取已转换对象的基础资料字段的值
        batchRequestManager.batchSetBasedataValue();
        // A failed organization batch only marks the following actions as skipped. The remaining
        // batch steps in this method still run.
        if (batchRequestManager.getBatchOrgSepr().isFail()) {
            setSkipNextAction(true);
        }
        // 批量取下游对象的基础资料字段的值
        batchRequestManager.batchSetRefBillValue();
        // The same applies when the reference-bill batch fails: later actions are skipped, but the
        // steps below still execute.
        if (batchRequestManager.getBatchRefBill().isFail()) {
            setSkipNextAction(true);
        }
        // 批量取基础资料标准取值
        batchRequestManager.batchAfterSetBasedataValue();
        // 动态属性（核算项）字段赋值处理
        batchRequestManager.batchSetFlexValue();
        // 设置目标单据基础资料分录类别的字段值
        batchRequestManager.batchSetItemClassValue();
        // 批量设置基础资料值
        batchRequestManager.batchSetBaseDataValue();
        // 批量提交附件
        batchRequestManager.batchSetAttachmentValue();
    }

    /**
     * 加载引用
     */
    private void loadReferenceObject() {
        // Collects the data entity of every head-level target object. It then loads the references
        // of all of them in a single call against the target main type.
        CtExtendedDataEntitySet targetExtDataSet = getTargetExtendedDataEntities();
        CtExtendedDataEntity[] headObjs = targetExtDataSet.FindByEntityKey(context.getInputArgs().getTargetEntityNumber());
        DynamicObject[] objs = new DynamicObject[headObjs.length];
        for (int i = 0; i < headObjs.length; i++) {
            objs[i] = headObjs[i].getDataEntity();
        }
        BusinessDataReader.loadRefence(objs, context.getTargetMainType());
    }
}
