/*
 * Maps a base data field that has a companion text property, named with the "_text" suffix. After
 * the parent writes the base data value, the text is written as well. For source-field rules it
 * comes from the source "_text" field, read with the First union mode; for other rules it comes
 * from the mapped value itself.
 */
package kd.bos.service.ctbotp.convert.mapping;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.ctbotp.BaseDataPropInfo;
import kd.bos.entity.ctbotp.CtDataEntity;
import kd.bos.entity.ctbotp.CtFieldConvertType;
import kd.bos.entity.ctbotp.CtFieldMapItem;
import kd.bos.entity.ctbotp.CtFieldSumType;
import kd.bos.service.ctbotp.convert.CtSingleRuleContext;
import kd.bos.service.ctbotp.convert.batchrequest.CtBatchRequestManager;
import kd.bos.service.ctbotp.convert.getvaluemode.CtGetSourceFieldValue;
import kd.bos.service.ctbotp.convert.getvaluemode.ICtGetValueMode;
import kd.bos.service.ctbotp.convert.unionmode.ICtUnionMode;

/**
 * 基础资料文本字段映射
 */
public class CtMappingBaseDataTextField extends CtMappingBaseDataField {

    /**
     * 获取汇总文本的方式
     */
    private ICtUnionMode textGetHandler;

    /**
     * 目标字段文本属性
     */
    private DynamicProperty textProp;

    public ICtUnionMode getTextGetHandler() {
        return textGetHandler;
    }

    public void setTextGetHandler(ICtUnionMode textGetHandler) {
        this.textGetHandler = textGetHandler;
    }

    public DynamicProperty getTextProp() {
        return textProp;
    }

    public void setTextProp(DynamicProperty textProp) {
        this.textProp = textProp;
    }

    @Override
    public void initialize(CtSingleRuleContext ruleContext, CtFieldMapItem fieldMapItem) {
        super.initialize(ruleContext, fieldMapItem);

        {
            //初始化 文本汇总取值方式
            String targetTextPropName = (fieldMapItem.getTargetFieldKey() + "_text");
            // The target text property name is the target field key plus "_text", so "supplier"
            // gives "supplier_text"; the cast assumes the property found is a DynamicProperty.
            textProp = (DynamicProperty) ruleContext.getContext().getTargetMainType().findProperty(targetTextPropName);
            //默认使用第一个方式
            textGetHandler = ICtUnionMode.create(CtFieldSumType.First);
            //源单文本字段
            String sourceTextPropName = (fieldMapItem.getSourceFieldKey() + "_text");
            // The source text variables are added to vars so the source "_text" field is among
            // this mapping's variables.
            ICtGetValueMode textValueModel = new CtGetSourceFieldValue(ruleContext, sourceTextPropName);
            textGetHandler.setValueMode(textValueModel);
            vars.addAll(textGetHandler.getValueMode().getVars());
        }
    }

    /**
     * The base data value is set by the parent mapping; this override also writes the text property.
     */
    @Override
    public synchronized void calcAndMappingValue(Map<String, BaseDataPropInfo> baseDataPropInfoMap, Map<String, DynamicProperty> fldProperties, List<DynamicObject> sourceRows, CtDataEntity activeRow, CtBatchRequestManager batchRequestManager) {
        // The parent writes the base data value first, directly or through a batch request, and
        // only then is the text written.
        super.calcAndMappingValue(baseDataPropInfoMap, fldProperties, sourceRows, activeRow, batchRequestManager);
        //计算映射值
        Object mapValue = calcMapValue(baseDataPropInfoMap, fldProperties, sourceRows);

        Object textValue = null;
        if (textGetHandler != null) {
            textValue = textGetHandler.getValue(baseDataPropInfoMap, fldProperties, sourceRows);
        }
        //如果是按源单字段赋值 则文本取值按照源单值取
        //否则文本取值为映射值
        if (fieldMapItem.getCtFieldConvertType() == CtFieldConvertType.SourceField)
            textProp.setValueFast(activeRow, textValue);
        else {
            textProp.setValueFast(activeRow, mapValue);
        }
    }
}
