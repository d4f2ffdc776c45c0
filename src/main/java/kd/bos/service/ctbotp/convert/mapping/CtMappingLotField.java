/*
 * Maps a lot (batch) field together with its companion "_text" meaning field. initialize looks up
 * the target "_text" property on the target main type, and sets up a first-value handler that
 * reads the source "_text" field. calcAndMappingValue first lets the parent map the lot value
 * itself. It then recomputes the mapped value and writes either that value or the source meaning
 * into the target "_text" field, depending on the convert type.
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
import kd.bos.service.ctbotp.convert.CtSingleRuleContext;
import kd.bos.service.ctbotp.convert.batchrequest.CtBatchRequestManager;
import kd.bos.service.ctbotp.convert.getvaluemode.CtGetSourceFieldValue;
import kd.bos.service.ctbotp.convert.getvaluemode.ICtGetValueMode;
import kd.bos.service.ctbotp.convert.unionmode.CtGetFirstValue;
import kd.bos.service.ctbotp.convert.unionmode.ICtUnionMode;

/**
 * 批次字段处理类
 *
 */
public class CtMappingLotField extends CtMappingField {
	
	/**
	 * 值含义获取策略
	 */
    private ICtUnionMode textGetHandler;
	
	/**
	 * 目标单据对应的值含义字段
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
		
		//初始化同步获取批次含义策略
		String targetTextPropName = fieldMapItem.getTargetFieldKey() + "_text";
		
		// For example, target key "lot" resolves "lot_text". The cast assumes the found property
		// is a DynamicProperty.
		this.textProp = (DynamicProperty)ruleContext.getContext().getTargetMainType().findProperty(targetTextPropName);
		
		// Only the first source row's meaning is taken when rows are merged.
		this.textGetHandler = new CtGetFirstValue();
		
		String sourceTextPropName = fieldMapItem.getSourceFieldKey() + "_text";
		ICtGetValueMode tagFldGetValueMode = new CtGetSourceFieldValue(ruleContext, sourceTextPropName);
		this.textGetHandler.setValueMode(tagFldGetValueMode);
		
		// Adds the source "_text" field's variables to this mapping's variable list, so they are
		// included alongside the lot field's own.
		vars.addAll(this.textGetHandler.getValueMode().getVars());
		
	}

	@Override
	public synchronized void calcAndMappingValue(Map<String, BaseDataPropInfo> baseDataPropInfoMap,
			Map<String, DynamicProperty> fldProperties, List<DynamicObject> sourceRows, CtDataEntity activeRow, CtBatchRequestManager batchRequestManager) {
		
		// The parent call handles the lot value itself. Everything after it only fills the "_text"
		// field.
		super.calcAndMappingValue(baseDataPropInfoMap, fldProperties, sourceRows, activeRow, batchRequestManager);
		
		// Source-field conversions store the source meaning in the "_text" field. Other conversions
		// store the mapped value in the "_text" field using setValueFast.
		Object mapValue = calcMapValue(baseDataPropInfoMap, fldProperties, sourceRows);
		
    	Object textValue = null;
    	if (textGetHandler != null) {
    		// textValue stays null when no handler is set, and a null is then written for
    		// SourceField conversions.
    		textValue = textGetHandler.getValue(baseDataPropInfoMap, fldProperties, sourceRows);
    	}
    	//非源单字段转换时，把映射值写入值含义字段
		if (fieldMapItem.getCtFieldConvertType() != CtFieldConvertType.SourceField) {
			//fast方式写值
			textProp.setValueFast(activeRow, mapValue);
		} else {
			textProp.setValueFast(activeRow, textValue);
		}
	}	}
