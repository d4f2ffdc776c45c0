/*
 * Maps a multi-select basedata target field during conversion. initialize decides whether the
 * mapping reads one whole source multi-select basedata field. If it does, the value mode is
 * replaced by one that reads the source row id, and the values are gathered as a list.
 * calcAndMappingValue then queues those row ids as a request on the batch request manager. Without
 * such a source field it writes an empty basedata list straight away. getFieldSumType turns
 * numeric aggregations into First, and setMulBasedataPropValue writes a value, replacing null with
 * an empty list.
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
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.service.ctbotp.convert.CtSingleRuleContext;
import kd.bos.service.ctbotp.convert.batchrequest.CtBatchRequestManager;
import kd.bos.service.ctbotp.convert.batchrequest.CtMulBasedataFieldSetValueRequest;
import kd.bos.service.ctbotp.convert.getvaluemode.CtGetSourceFieldValue;
import kd.bos.service.ctbotp.convert.getvaluemode.ICtGetValueMode;
import kd.bos.service.ctbotp.convert.unionmode.CtGetListValue;
import kd.bos.service.ctbotp.convert.var.CtSourceFieldVariable;

public class CtMappingMulBasedataField extends CtMappingField {
    /**
     * Source multi-select basedata property found by findSrcMulBasedataProp, or null when the
     * mapping does not read one whole source field of that kind; whether it is null picks the
     * branch in both initialize and calcAndMappingValue.
     */
    private MulBasedataProp srcMulBasedataProp;
    public MulBasedataProp getSrcMulBasedataProp() {return srcMulBasedataProp;}
    /**
     * Returns the inherited targetFieldProp; only the getter name differs.
     */
    public CtDataEntityField getTargetMulBasedataProp() {return targetFieldProp;}

    /**
     * 查找源字段
     */
    private MulBasedataProp findSrcMulBasedataProp(){
        //查找源字段
        boolean getSourceField=false;
        // Only the first variable is examined, and only when it is a source-field variable; the
        // mapping counts as whole-field only if the convert type below also agrees.
        if(!vars.isEmpty()&&getVars().get(0) instanceof CtSourceFieldVariable){
            //直接取源字段值,整字段变量
            if(super.fieldMapItem.getCtFieldConvertType() == CtFieldConvertType.SourceField){
                getSourceField=true;
            }
            //公式：完全等于C7
            else if(super.fieldMapItem.getCtFieldConvertType() == CtFieldConvertType.Formula){
                // A missing formula or expression is treated as empty text, so the trim and
                // compare below never run on null.
                String formula = super.getFieldMap().getFormula()!=null &&super.getFieldMap().getFormula().getExpression()!=null
                        ? super.getFieldMap().getFormula().getExpression():"";
                // Example: formula " C7 " and variable "C7" match after trimming, so the whole
                // field is taken; "C7+1" does not match and the field stays unset.
                if(StringUtils.equals(formula.trim(),super.vars.get(0).getVar().trim())){
                    getSourceField=true;
                }
            }
            //分支映射：转移到提示项才会整字段全等变量c7
            else if(super.fieldMapItem.getCtFieldConvertType() == CtFieldConvertType.ByCondition){
                CtCRValByConditions conditions =super.getFieldMap().getValByConditions();
                // A null or empty condition list leaves getSourceField false.
                if(conditions!=null&&!conditions.getItems().isEmpty()){
                    List<CtCRValByCondition> items = conditions.getItems();
                    boolean tempGetSourceField=true;
                    for(CtCRValByCondition condition:items){
                        // Every branch must pass: its expression is null, equals the variable, or
                        // does not mention the variable at all. One branch such as "C7+C8" that
                        // uses the variable inside a larger expression turns the result false.
                        tempGetSourceField = tempGetSourceField && (
                                condition.getFormula().getExpression()==null ||
                                StringUtils.equals(condition.getFormula().getExpression().trim(),super.vars.get(0).getVar().trim()) ||
                                !condition.getFormula().getExpression().contains(super.vars.get(0).getVar().trim()));
                    }
                    getSourceField=tempGetSourceField;
                }
            }
        }
        if(getSourceField){
            CtSourceFieldVariable var = (CtSourceFieldVariable)super.vars.get(0);
            // Even a whole-field mapping yields null when the source field is not a multi-select
            // basedata property.
            if(var.getSourceField() instanceof MulBasedataProp){
                return (MulBasedataProp)var.getSourceField();
            }
        }
        return null;
    }

    @Override
    public CtFieldSumType getFieldSumType() {
        CtFieldSumType sumType = super.getFieldSumType();
        // Sum, average, count, max and min make no sense for a list of ids, so they become First;
        // every other sum type is returned unchanged.
        if(sumType==CtFieldSumType.Sum || sumType==CtFieldSumType.Average || sumType==CtFieldSumType.Count ||
                sumType==CtFieldSumType.Max || sumType==CtFieldSumType.Min)
            return CtFieldSumType.First;
        else
            return sumType;
    }

    @Override
    public void initialize(CtSingleRuleContext ruleContext, CtFieldMapItem fieldMapItem) {
        // Must run first, because it fills vars, fieldMapItem and unionMode, which
        // findSrcMulBasedataProp and the else branch read.
        super.initialize(ruleContext, fieldMapItem);
        srcMulBasedataProp = findSrcMulBasedataProp();
        if(srcMulBasedataProp != null){
            String srcRowIdPropName="id";
            IDataEntityType srcEntityType = srcMulBasedataProp.getParent();

            // The row id path follows the source field's level: a subentry gives
            // "parent.subentry.id", an entry gives "entry.id", and a header field keeps "id".
            // Example: entry "entryentity" with subentry "subentryentity" gives
            // "entryentity.subentryentity.id".
            if(srcEntityType instanceof SubEntryType){
                srcRowIdPropName = String.format("%s.%s.id",srcEntityType.getParent().getName(),srcEntityType.getName());
            }
            else if(srcEntityType instanceof EntryType){
                srcRowIdPropName = String.format("%s.id",srcEntityType.getName());
            }

            //源获取模式，默认根据汇总方式即first，后面可根据配置调整
            ICtGetValueMode valueMode = new CtGetSourceFieldValue(ruleContext,srcRowIdPropName);
            //值获取方式转成列表方式
            unionMode = new CtGetListValue(this.getFieldSumType());
            unionMode.setValueMode(valueMode);
            // vars now hold the variables of the row id reader instead of the original
            // source-field variable.
            vars = new ArrayList<>(unionMode.getValueMode().getVars());

            //设置目标字段值对应基础资料类型
            String baseEntityId = srcMulBasedataProp.getBaseEntityId();
            // A blank base entity id leaves the target's basedata number unchanged.
            if(StringUtils.isNotBlank(baseEntityId))
                this.getTargetFieldProp().setBaseDataNumber(baseEntityId);
        }
        else{
            //源获取模式，默认根据汇总方式即first，后面可根据配置调整
            ICtGetValueMode valueMode = unionMode.getValueMode();

            //值获取方式转成列表方式
            unionMode = new CtGetListValue(this.getFieldSumType());
            // Without a source multi-basedata field, the value mode from super.initialize is kept
            // and only wrapped in the list union mode. calcAndMappingValue still writes an empty
            // list in this case.
            unionMode.setValueMode(valueMode);
        }
    }

    @Override
    public synchronized void calcAndMappingValue(Map<String, BaseDataPropInfo> baseDataPropInfoMap,
                                            Map<String,DynamicProperty> fldProperties,
                                            List<DynamicObject> sourceRows,
                                            CtDataEntity activeRow,
                                            CtBatchRequestManager batchRequestManager) {
        if(srcMulBasedataProp==null){
            // No source field means an empty basedata list, whatever the source rows hold.
            setMulBasedataPropValue(activeRow,CtDataEntityFieldValue.CreateBaseDataListValue(null));
        }
        else{
            // The list union mode set up in initialize returns a list, here the row ids of the
            // source rows; the cast relies on that.
            List<Object> srcRowIds = (List<Object>)this.calcMapValue(baseDataPropInfoMap,fldProperties,sourceRows);
            CtMulBasedataFieldSetValueRequest setValueRequest = new CtMulBasedataFieldSetValueRequest();
            setValueRequest.setFieldMapItem(this.getFieldMap());
            setValueRequest.setMappingField(this);
            setValueRequest.setTargetFieldProp(this.getTargetFieldProp());
            setValueRequest.setActiveRow(activeRow);
            setValueRequest.setSrcRowIds(srcRowIds);
            // Nothing is written to activeRow here. The request carries the row, the target field
            // and this mapping for the batch multi-basedata step.
            batchRequestManager.getBatchMulBasedata().getRequests().add(setValueRequest);
        }
    }

    public void setMulBasedataPropValue(CtDataEntity activeRow, CtDataEntityFieldValue newValue) {
        // A null value is stored as an empty basedata list rather than null.
        if(newValue == null){
            this.targetFieldProp.setValue(activeRow,CtDataEntityFieldValue.CreateBaseDataListValue(null));
            return;
        }
        this.targetFieldProp.setValue(activeRow,newValue);
    }
}
