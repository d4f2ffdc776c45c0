/*
 * Maps attachment fields. During initialize, if the rule reads an attachment property straight
 * from the source, the value mode is swapped to read the row id of the entity that owns that
 * attachment, collected as a list. At mapping time those row ids, plus the entry and bill primary
 * keys of the first source row, are queued as a batch attachment request. With no such source
 * attachment, the target is set to an empty attachment list instead.
 */
package kd.bos.service.ctbotp.convert.mapping;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntryType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.ctbotp.BaseDataPropInfo;
import kd.bos.entity.ctbotp.CtCRValByCondition;
import kd.bos.entity.ctbotp.CtCRValByConditions;
import kd.bos.entity.ctbotp.CtDataEntity;
import kd.bos.entity.ctbotp.CtDataEntityField;
import kd.bos.entity.ctbotp.CtDataEntityFieldValue;
import kd.bos.entity.ctbotp.CtFieldConvertType;
import kd.bos.entity.ctbotp.CtFieldMapItem;
import kd.bos.entity.ctbotp.CtFieldSumType;
import kd.bos.entity.property.AttachmentProp;
import kd.bos.service.ctbotp.convert.CtSingleRuleContext;
import kd.bos.service.ctbotp.convert.batchrequest.CtAttachmentFieldSetValueRequest;
import kd.bos.service.ctbotp.convert.batchrequest.CtBatchRequestManager;
import kd.bos.service.ctbotp.convert.getvaluemode.CtGetSourceFieldValue;
import kd.bos.service.ctbotp.convert.getvaluemode.ICtGetValueMode;
import kd.bos.service.ctbotp.convert.unionmode.CtGetListValue;
import kd.bos.service.ctbotp.convert.var.CtSourceFieldVariable;

public class CtMappingAttachmentField extends CtMappingField {

        /**
         * Source attachment property when the rule copies it directly; null means the target
         * always gets an empty attachment list.
         */
        private AttachmentProp srcAttachmentProp;

        public AttachmentProp getSrcAttachmentProp() {
                return srcAttachmentProp;
        }

        public CtDataEntityField getTargetAttachmentProp() {
                return targetFieldProp;
        }

        /**
         * Returns the first variable's attachment property only when the rule reads that field
         * unchanged. For a ByCondition rule with variable "att1", the conditions "att1" and "qty >
         * 0" both pass, one by equality and one by not containing it; a condition "att1 + x"
         * contains it without equaling it and makes the result false.
         */
        private AttachmentProp findSrcAttachmentProp() {
                boolean getSourceField = false;
                // Only the first variable is examined, and only when it is a source-field
                // variable.
                if (!vars.isEmpty() && getVars().get(0) instanceof CtSourceFieldVariable) {
                        if (fieldMapItem.getCtFieldConvertType() == CtFieldConvertType.SourceField) {
                                getSourceField = true;
                        }else if (fieldMapItem.getCtFieldConvertType() == CtFieldConvertType.Formula) {
                                // A missing formula or expression becomes an empty string before
                                // the trimmed comparison with the variable text.
                                String formula = getFieldMap().getFormula() != null && getFieldMap().getFormula().getExpression() != null ? getFieldMap().getFormula().getExpression() : "";
                                if (StringUtils.equals(formula.trim(), vars.get(0).getVar().trim())) getSourceField = true;
                        }else if (fieldMapItem.getCtFieldConvertType() == CtFieldConvertType.ByCondition) {
                                CtCRValByConditions conditions = getFieldMap().getValByConditions();
                                // A null or empty condition list leaves getSourceField false; a
                                // condition with a null expression does not block the match.
                                if (conditions != null && !conditions.getItems().isEmpty()) {
                                        List<CtCRValByCondition> items = conditions.getItems();
                                        boolean tempGetSourceField = true;
                                        for (CtCRValByCondition condition : items) {
                                                tempGetSourceField = tempGetSourceField && (condition.getFormula().getExpression() == null || StringUtils.equals(condition.getFormula().getExpression().trim(), vars.get(0).getVar().trim()) || !condition.getFormula().getExpression().contains(vars.get(0).getVar().trim()));
                                        }
                                        getSourceField = tempGetSourceField;
                                }
                        }
                }
                // Even when the rule qualifies, null is returned unless the variable's source
                // field really is an attachment property.
                if (getSourceField) {
                        CtSourceFieldVariable var = (CtSourceFieldVariable) vars.get(0);
                        if (var.getSourceField() instanceof AttachmentProp)
                                return (AttachmentProp) var.getSourceField();
                }
                return null;
        }

        /**
         * 附件字段，如果当前设置的是集合的汇总方案，则在映射阶段，统一使用第一个的方式实现，在下发是应先获取到数据的Id，再进行汇总。
         */
        @Override
        public CtFieldSumType getFieldSumType() {
                CtFieldSumType sumType = super.getFieldSumType();
                return (sumType == CtFieldSumType.Sum
                                || sumType == CtFieldSumType.Average
                                || sumType == CtFieldSumType.Count
                                || sumType == CtFieldSumType.Max
                                || sumType == CtFieldSumType.Min) ? CtFieldSumType.First : sumType;
        }

        @Override
        public void initialize(CtSingleRuleContext ruleContext, CtFieldMapItem fieldMapItem) {
                // Runs before the lookup because findSrcAttachmentProp reads vars and the field
                // map item, and the else branch reuses the current union mode's value mode.
                super.initialize(ruleContext, fieldMapItem);
                srcAttachmentProp = findSrcAttachmentProp();
                if (srcAttachmentProp != null) {
                        // The row id path follows where the attachment lives: a header field gives
                        // "id", an entry field "ent.id", and a sub-entry "sub" under entry "ent"
                        // gives "ent.sub.id".
                        String srcRowIdPropName = "id";
                        //直接获取
                        IDataEntityType srcEntityType = srcAttachmentProp.getParent();
                        if (srcEntityType instanceof SubEntryType) {
                                //子分录字段
                                srcRowIdPropName = String.format("%s.%s.id",
                                                srcEntityType.getParent().getName(),
                                                srcEntityType.getName());

                        } else if (srcEntityType instanceof EntryType) {
                                //分录字段
                                srcRowIdPropName = String.format("%s.id",
                                                srcEntityType.getName());
                        }

                        //附件ID取值
                        ICtGetValueMode valueMode = new CtGetSourceFieldValue(ruleContext, srcRowIdPropName);
                        // getFieldSumType is the override above, so aggregate types such as Sum or
                        // Count reach the list union as First.
                        unionMode = new CtGetListValue(getFieldSumType());
                        unionMode.setValueMode(valueMode);
                        // vars is replaced by the row-id mode's variables, so the row id is what
                        // gets read from the source rather than the attachment field itself.
                        vars = new ArrayList<>(
                                        unionMode.getValueMode().getVars());

                        // The source attachment's base entity id is copied to the target field
                        // only when it is not blank.
                        String baseEntityId = srcAttachmentProp.getBaseEntityId();
                        if (StringUtils.isNotBlank(baseEntityId)) {
                                getTargetFieldProp().setBaseDataNumber(baseEntityId);
                        }
                } else {
                        // Without a direct source attachment, the existing value mode is kept but
                        // wrapped in a list union using the adjusted sum type.
                        ICtGetValueMode valueMode = unionMode.getValueMode();
                        unionMode = new CtGetListValue(getFieldSumType());
                        unionMode.setValueMode(valueMode);
                }
        }

        @Override
        public synchronized void calcAndMappingValue(Map<String, BaseDataPropInfo> baseDataPropInfoMap, Map<String, DynamicProperty> fldProperties, List<DynamicObject> sourceRows, CtDataEntity activeRow, CtBatchRequestManager batchRequestManager) {
                // Without a source attachment, the target is set to an empty list and no batch
                // request is queued.
                if (srcAttachmentProp == null) {
                        //普通附件字段
                        setAttachmentPropValue(activeRow, CtDataEntityFieldValue.CreateBaseDataListValue(null));
                        return;
                }

                //获取源单字段值 列表，如果是汇总方案
                List<Object> srcRowIds = (List<Object>) calcMapValue(baseDataPropInfoMap, fldProperties, sourceRows);

                //分录字段
                String srcRowIdProp = "id";
                // The bill key is always read from the header "id", while the entry key uses the
                // same owner-based path as in initialize.
                String srcBillRowIdProp = "id";
                if (srcAttachmentProp != null) {
                        //直接获取
                        IDataEntityType srcEntityType = srcAttachmentProp.getParent();
                        if (srcEntityType instanceof SubEntryType) {
                                //子分录字段
                                srcRowIdProp = String.format("%s.%s.id",
                                                srcEntityType.getParent().getName(),
                                                srcEntityType.getName());
                                DynamicObject object = sourceRows.get(0);

                        } else if (srcEntityType instanceof EntryType) {
                                //分录字段
                                srcRowIdProp = String.format("%s.id",
                                                srcEntityType.getName());
                        }

                }

                // fldProperties is keyed by property path; if either id property is not present,
                // the method returns without setting the target or queuing a request.
                DynamicProperty sourceEntryProp = fldProperties.get(srcRowIdProp);
                if (sourceEntryProp == null) {
                        return; // not found source field;
                }
                //根据源单主实体获取billId
                DynamicProperty sourceBillProp = fldProperties.get(srcBillRowIdProp);
                if (sourceBillProp == null) {
                        return; // not found source field;
                }
                // Only the first source row supplies the entry and bill keys, so sourceRows must
                // not be empty; ids from further merged rows appear only in srcRowIds.
                Object sourceEntryPk = sourceEntryProp.getValue(sourceRows.get(0));
                Object sourceBillPk = sourceBillProp.getValue(sourceRows.get(0));

                //增加批量处理方法
                CtAttachmentFieldSetValueRequest setValueRequest = new CtAttachmentFieldSetValueRequest();
                setValueRequest.setFieldMapItem(getFieldMap());
                setValueRequest.setMappingField(this);
                setValueRequest.setTargetFieldProp(getTargetFieldProp());
                setValueRequest.setActiveRow(activeRow);
                setValueRequest.setSrcRowIds(srcRowIds);
                setValueRequest.setSrcBillPk(sourceBillPk);
                setValueRequest.setSrcEntryPk(sourceEntryPk);
                batchRequestManager.getBatchAttachment().getRequests().add(setValueRequest);

        }

        /**
         * A null newValue is replaced by an empty base data list value, so the target is never
         * given null directly.
         */
        public void setAttachmentPropValue(CtDataEntity activeRow, CtDataEntityFieldValue newValue) {
                //普通附件字段
                if (newValue == null) {
                        targetFieldProp.setValue(activeRow, CtDataEntityFieldValue.CreateBaseDataListValue(null));
                        return;
                }

                targetFieldProp.setValue(activeRow, newValue);
        }

}
