/*
 * Maps a large-text field together with its companion tag field. By name, the tag field is the
 * field key plus "_tag" on both the source and the target side. initialize sets up a first-value
 * handler that reads the source tag field, and a target tag field built from the target key, type
 * and entity keys. calcAndMappingValue writes both values straight into the active row as simple
 * string values; it queues no batch request.
 */
package kd.bos.service.ctbotp.convert.mapping;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.ctbotp.BaseDataPropInfo;
import kd.bos.entity.ctbotp.CtDataEntity;
import kd.bos.entity.ctbotp.CtDataEntityField;
import kd.bos.entity.ctbotp.CtDataEntityFieldValue;
import kd.bos.entity.ctbotp.CtFieldMapItem;
import kd.bos.entity.ctbotp.CtFieldSumType;
import kd.bos.service.ctbotp.convert.CtSingleRuleContext;
import kd.bos.service.ctbotp.convert.batchrequest.CtBatchRequestManager;
import kd.bos.service.ctbotp.convert.getvaluemode.CtGetSourceFieldValue;
import kd.bos.service.ctbotp.convert.getvaluemode.ICtGetValueMode;
import kd.bos.service.ctbotp.convert.unionmode.ICtUnionMode;

/**
 * 源头单据表头及表体大文本字段
 */
public class CtMappingLargeTextField extends CtMappingField {

	/**
	 * 标签值获取策略
	 */
    private ICtUnionMode tagGetHandler;
	
	/**
	 * 目标单据对应的标签信息字段
	 */
	private CtDataEntityField tagProp;
	
	public ICtUnionMode getTagGetHandler() {
		return tagGetHandler;
	}
	

	public void setTagGetHandler(ICtUnionMode tagGetHandler) {
		this.tagGetHandler = tagGetHandler;
	}
	
	public CtDataEntityField getTagProp() {
		return tagProp;
	}

	public void setTagProp(CtDataEntityField tagProp) {
		this.tagProp = tagProp;
	}

	@Override
	public void initialize(CtSingleRuleContext ruleContext, CtFieldMapItem fieldMapItem) {
		super.initialize(ruleContext, fieldMapItem);
		
		// For example, source field key "remark" reads its tag from "remark_tag".
		String sourceTagPropName = fieldMapItem.getSourceFieldKey() + "_tag";
		
		// First means only one row's tag value is used even when several source rows are merged.
		this.tagGetHandler = ICtUnionMode.create(CtFieldSumType.First);
		ICtGetValueMode tagFldGetValueMode = new CtGetSourceFieldValue(ruleContext, sourceTagPropName);
		this.tagGetHandler.setValueMode(tagFldGetValueMode);
		
		String targetTagPropName = fieldMapItem.getTargetFieldKey() + "_tag";
		
		//初始映射字段的标签属性
		this.tagProp = new CtDataEntityField(targetTagPropName, 
				fieldMapItem.getTargetFieldType(), fieldMapItem.getTargetEntityKeys()); 
		
		// The tag field's variables are appended to this mapping's variable list, alongside the
		// main field's own variables.
		vars.addAll(this.tagGetHandler.getValueMode().getVars());
	}
	
	@Override
	public synchronized void calcAndMappingValue(Map<String, BaseDataPropInfo> baseDataPropInfoMap,
			Map<String, DynamicProperty> fldProperties, List<DynamicObject> sourceRows, CtDataEntity activeRow, CtBatchRequestManager batchRequestManager) {
		Object mapValue = calcMapValue(baseDataPropInfoMap, fldProperties, sourceRows);
		
    	Object tagValue = null;
    	if (tagGetHandler != null) {
    		tagValue = tagGetHandler.getValue(baseDataPropInfoMap, fldProperties, sourceRows);
    	}
    	
    	//全部都用简单类型
    	if(mapValue == null) {
			targetFieldProp.setValue(activeRow,	CtDataEntityFieldValue.CreateSimpleValue(null));
		}else {
			targetFieldProp.setValue(activeRow,
					CtDataEntityFieldValue.CreateSimpleValue(String.valueOf(mapValue)));
		}
    	
		// The tag is handled the same way as the main value: null clears it, anything else is
		// stored as its string form.
		if(tagValue == null) {
			tagProp.setValue(activeRow, CtDataEntityFieldValue.CreateSimpleValue(null));
		}else {
			tagProp.setValue(activeRow, CtDataEntityFieldValue.CreateSimpleValue(String.valueOf(tagValue)));
		}
	}
}
