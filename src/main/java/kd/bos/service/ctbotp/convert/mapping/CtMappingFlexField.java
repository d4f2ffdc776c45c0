/*
 * Maps a target field whose source is a flex (accounting) property. initialize first runs the
 * parent setup, then resolves the source FlexProp from the first mapping variable. When that
 * FlexProp names a base property key, it also looks up the matching BasedataProp on the source
 * main type. calcAndMappingValue does not write the row itself: it wraps the computed id in a
 * CtFlexFieldSetValueRequest and queues it on the batch manager. setFlexPropValue is the call that
 * finally writes a value, or an empty flex value, into the target row.
 */
package kd.bos.service.ctbotp.convert.mapping;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ctbotp.BaseDataPropInfo;
import kd.bos.entity.ctbotp.CtCRValByCondition;
import kd.bos.entity.ctbotp.CtCRValByConditions;
import kd.bos.entity.ctbotp.CtDataEntity;
import kd.bos.entity.ctbotp.CtDataEntityField;
import kd.bos.entity.ctbotp.CtDataEntityFieldValue;
import kd.bos.entity.ctbotp.CtFieldConvertType;
import kd.bos.entity.ctbotp.CtFieldMapItem;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.service.ctbotp.convert.CtSingleRuleContext;
import kd.bos.service.ctbotp.convert.batchrequest.CtBatchRequestManager;
import kd.bos.service.ctbotp.convert.batchrequest.CtFlexFieldSetValueRequest;
import kd.bos.service.ctbotp.convert.var.CtSourceFieldVariable;

import org.apache.commons.collections4.CollectionUtils;

public class CtMappingFlexField extends CtMappingField {

	/**
	 * 源头核算属性
	 */
	private FlexProp srcFlexProp;
	
	/**
	 * 源头基础资料属性
	 */
	private BasedataProp baseDataProp;
	
	
	public FlexProp getSrcFlexProp() {
		return srcFlexProp;
	}

	/**
	 * 如果核算属性对应的源头类型为基础资料，则此处不为空
	 */
	public BasedataProp getBasedataProp() {
		return baseDataProp;
	}

	public CtDataEntityField getTargetFieldProp() {
		return super.getTargetFieldProp();
	}

	/**
	 * Runs after super.initialize because findFlexProp reads the inherited vars and fieldMapItem.
	 * baseDataProp is assigned only when a FlexProp was found and its base property key is
	 * non-empty. The cast assumes the source main type's property under that key is a
	 * BasedataProp.
	 */
	@Override
	public void initialize(CtSingleRuleContext ruleContext, CtFieldMapItem fieldMapItem) {
		super.initialize(ruleContext, fieldMapItem);
		this.srcFlexProp = findFlexProp();
		
		if (this.srcFlexProp != null && StringUtils.isNotEmpty(this.srcFlexProp.getBasePropertyKey())) {
			String basePropertyKey = this.srcFlexProp.getBasePropertyKey();
			this.baseDataProp = (BasedataProp)ruleContext.getContext().getSourceMainType().findProperty(basePropertyKey);
		}
	}
	

	@Override
	public synchronized Object calcMapValue(Map<String, BaseDataPropInfo> baseDataPropInfoMap, Map<String, DynamicProperty> fldProperties,
			List<DynamicObject> sourceRows) {
		// Returns the parent's result unchanged, so whatever id the parent computes is what gets
		// queued.
		Object mapValue = super.calcMapValue(baseDataPropInfoMap, fldProperties, sourceRows);
		//核算属性值直接取Id，不取对应的编码值
		
		return mapValue;	
	}
	
	/**
	 * 当前字段转换对应的源头核算属性
	 */
	private FlexProp findFlexProp() {
		// Decides whether this mapping reads a single source field directly, and returns that
		// field only if it is a FlexProp. SourceField conversions always qualify. Formula
		// conversions qualify only when the trimmed formula is exactly the first variable.
		// ByCondition conversions qualify only when every condition qualifies, as checked below.
		// Any other convert type, an empty var list, or a first variable that is not a
		// source-field variable yields null.
		boolean getSourceField = false;
	    if(!vars.isEmpty() && vars.get(0) instanceof CtSourceFieldVariable){
	    	if(fieldMapItem.getCtFieldConvertType() == CtFieldConvertType.SourceField) {
	    		getSourceField = true;
	    	}else if(fieldMapItem.getCtFieldConvertType() == CtFieldConvertType.Formula) {
	        	// A missing formula or expression becomes "", so trim cannot throw and "" never
	        	// equals a variable name.
	        	String formula = getFieldMap().getFormula() != null 
    					&& getFieldMap().getFormula().getExpression() != null ? getFieldMap().getFormula().getExpression() : "";
    		    if(StringUtils.equals(formula.trim(), vars.get(0).getVar().trim())) {
    		    	getSourceField = true;
    		    }
	    	}else if(fieldMapItem.getCtFieldConvertType() == CtFieldConvertType.ByCondition){
	    		//按条件取值
	    		CtCRValByConditions conditions = getFieldMap().getValByConditions();
	    		if(conditions != null && !conditions.getItems().isEmpty()) {
	    		    List<CtCRValByCondition> items = conditions.getItems();
	    			boolean tempGetSourceField = true;
	    		    for(CtCRValByCondition condition : items) {
	    		    	// A condition passes if its expression is null, equals the variable, or
	    		    	// does not mention it at all. For example, with var "f1", the expressions
	    		    	// "f1", null and "1+1" all pass, but "f1*2" fails and makes the result
	    		    	// false. The && keeps the result false once any condition fails.
	    		    	tempGetSourceField = tempGetSourceField && 
	   		    		(condition.getFormula().getExpression() == null 
	    		    		 || StringUtils.equals(condition.getFormula().getExpression().trim(), vars.get(0).getVar().trim()) 
	    		    		 || !condition.getFormula().getExpression().contains(vars.get(0).getVar().trim()));
	    		    }
	    		    getSourceField = tempGetSourceField;
	    		}
	    	}
	    	if(getSourceField) {
	    	    CtSourceFieldVariable var = (CtSourceFieldVariable)vars.get(0);
		        if(var.getSourceField() instanceof FlexProp) {
		    		return (FlexProp)var.getSourceField();
		    	}
	    	}
	    }
	    return null;
	}

	/**
	 * The value is queued even when it is null. Clearing a null value is handled by
	 * setFlexPropValue when the batch applies it.
	 */
	@Override
	public synchronized void calcAndMappingValue(Map<String, BaseDataPropInfo> baseDataPropInfoMap,
			Map<String, DynamicProperty> fldProperties, List<DynamicObject> sourceRows, CtDataEntity activeRow, CtBatchRequestManager batchRequestManager) {
		//核算属性值直接取Id，不取对应的编码值
		Object flexValue = calcMapValue(baseDataPropInfoMap, fldProperties, sourceRows);
		
		//压入请求里
		CtFlexFieldSetValueRequest setValueRequest = new CtFlexFieldSetValueRequest();
		setValueRequest.setFieldMapItem(getFieldMap());
		setValueRequest.setTargetFieldProp(getTargetFieldProp());
		setValueRequest.setActiveRow(activeRow);
		setValueRequest.setFlexId(flexValue);
		setValueRequest.setMappingField(this);
		
		batchRequestManager.getBatchFlexField().getRequests().add(setValueRequest);
	}
	
	/**
	 * Reads the value of the flex property's base-data field from the first source row only. It
	 * returns null when there is no FlexProp or base key, when fldProperties lacks that key, or
	 * when sourceRows is null or empty.
	 */
	private Object tryGetFlexBaseDataValue(Map<String, DynamicProperty> fldProperties, List<DynamicObject> sourceRows) {
		FlexProp srcFlexProp = getSrcFlexProp();
		if(srcFlexProp != null && srcFlexProp.getBasePropertyKey() != null) {
	        DynamicProperty  flexBaseDataProperty = fldProperties.get(srcFlexProp.getBasePropertyKey());
            if(flexBaseDataProperty != null && CollectionUtils.isNotEmpty(sourceRows)) {
        	    return flexBaseDataProperty.getValue(sourceRows.get(0));
	        }
         }
	     return null;
	}
	
	public void setFlexPropValue(CtDataEntity activeRow, CtDataEntityFieldValue newValue) {
		// A null new value still writes a flex value built from null, which clears the target
		// field instead of skipping it.
		if(newValue == null) {
			//置空
			targetFieldProp.setValue(activeRow, CtDataEntityFieldValue.CreateFlexValue(null));
		}else {
		    targetFieldProp.setValue(activeRow, newValue);
		}
	}

}
