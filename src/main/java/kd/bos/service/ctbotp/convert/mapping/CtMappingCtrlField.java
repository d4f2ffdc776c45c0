/*
 * Maps a control field. It always takes the first source value, whatever sum type is configured,
 * and turns it into a number, using zero when there is no value. The same number is written into
 * both the old-value and the new-value properties of the active target row. The constructor does
 * the work that initialize does for other mappings. It collects the formula variables so that the
 * inherited compile step can resolve them.
 */
package kd.bos.service.ctbotp.convert.mapping;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.ctbotp.BaseDataPropInfo;
import kd.bos.entity.ctbotp.CtDataEntity;
import kd.bos.entity.ctbotp.CtDataEntityField;
import kd.bos.entity.ctbotp.CtDataEntityFieldValue;
import kd.bos.entity.ctbotp.CtFieldMapItem;
import kd.bos.entity.ctbotp.CtFieldSumType;
import kd.bos.service.ctbotp.convert.CtSingleRuleContext;
import kd.bos.service.ctbotp.convert.batchrequest.CtBatchRequestManager;
import kd.bos.service.ctbotp.convert.getvaluemode.ICtGetValueMode;
import kd.bos.service.ctbotp.convert.unionmode.ICtUnionMode;

/**
 * 控制字段的取值转换器
 */
public class CtMappingCtrlField extends CtMappingField implements ICtMappingLinkField {
    /**
     * 控制字段的key
     */
    private String ctrlFieldKey;
    /**
     * 控制字段的旧值属性
     */
    private CtDataEntityField oldCtrlProp;
    /**
     * 控制字段的新值属性
     */
    private CtDataEntityField ctrlProp;


    /**
     * 由控制字段配置映射信息创建动态属性
     *
     * @param ruleContext        转换规则Context
     * @param oldCtrlProp      控制字段的旧值属性
     * @param ctrlProp      控制字段的新值属性
     * @param fieldMapItem 字段配置映射信息
     */
    public CtMappingCtrlField(CtSingleRuleContext ruleContext, CtDataEntityField oldCtrlProp, CtDataEntityField ctrlProp, CtFieldMapItem fieldMapItem) {
        // The inherited targetFieldProp points at the old-value property, so inherited members
        // that read it, such as toString and compile error messages, report the old property's
        // name.
        this.targetFieldProp = oldCtrlProp;//用旧属性初始化
        this.oldCtrlProp = oldCtrlProp;
        this.ctrlProp = ctrlProp;
        this.fieldMapItem = fieldMapItem;
        this.ctrlFieldKey = fieldMapItem.getTargetFieldKey();
        BillEntityType mainType = ruleContext.getContext().getTargetMainType();
        mainType.findProperty(this.ctrlFieldKey);
        // The union mode is fixed to First and getFieldSumType is bypassed, so a Sum or Max
        // configured on the map item has no effect for control fields.
        this.unionMode = ICtUnionMode.create(CtFieldSumType.First);
        ICtGetValueMode valueMode = ICtGetValueMode.create(ruleContext, fieldMapItem);
        unionMode.setValueMode(valueMode);

        //收集变量成员
        this.vars = new ArrayList<>();
        // compile reads vars, so this list must be filled here, before compile runs on this
        // instance.
        this.vars.addAll(unionMode.getValueMode().getVars());
    }

    public String getCtrlFieldKey() {
        return this.ctrlFieldKey;
    }

    public CtDataEntityField getOldCtrlProp() {
        return this.oldCtrlProp;
    }

    public CtDataEntityField getCtrlProp() {
        return this.ctrlProp;
    }

    @Override
    public synchronized void  calcAndMappingValue(Map<String, BaseDataPropInfo> baseDataPropInfoMap, Map<String, DynamicProperty> fldProperties, List<DynamicObject> sourceRows, CtDataEntity activeRow, CtBatchRequestManager batchRequestManager) {
        Object mapValue = this.calcMapValue(baseDataPropInfoMap, fldProperties, sourceRows);
        BigDecimal value;
        // A missing value becomes zero instead of null, so both control properties always receive
        // a number; a value of 12.5 is written as "12.5".
        if (mapValue == null) {
            value = (BigDecimal.ZERO);
        }else {
            // Going through the text form accepts any numeric type, but a value whose text is not
            // a number makes the BigDecimal constructor throw NumberFormatException.
            value = new BigDecimal(String.valueOf(mapValue));
        }

        //设置旧值
        oldCtrlProp.setValue(activeRow, CtDataEntityFieldValue.CreateSimpleValue(String.valueOf(value)));

        //设置新值
        ctrlProp.setValue(activeRow, CtDataEntityFieldValue.CreateSimpleValue(String.valueOf(value)));
    }

    /**
     * 向上递归找到有控制字段的行
     */
    private DynamicObject getOriCtrlFieldRow(DynamicObject activeRow) {

        // 向上递归找到有控制字段的行
        DynamicObject parent = activeRow;
        // Walks from the given row up through its parents and stops at the first row whose entity
        // type declares the control field key; if no ancestor has it, the starting row is
        // returned.
        while (parent != null) {

            if (parent.getDataEntityType().getProperties().containsKey(this.getCtrlFieldKey())) { // 找到包含控制字段的行
                return parent;
            }
            parent = (DynamicObject) parent.getParent();
        }
        return activeRow; // 没有向上遍历到, 则返回自身
    }

}
