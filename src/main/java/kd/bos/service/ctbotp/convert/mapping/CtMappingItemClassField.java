/*
 * Maps a target field whose source is a base-data dynamic-form (item class) property. The type
 * property says which base-data entity an id belongs to. initialize resolves the source
 * ItemClassProp from the first mapping variable, then the type property named by its type prop
 * name. calcAndMappingValue builds a CtDataItemClassValue from the computed value and the type
 * value, using the entity's metadata to get the primary-key and number property names. It queues
 * the result as a CtItemClassFieldSetValueRequest. setItemClassPropValue writes the final value,
 * or an empty one, into the target row.
 */
package kd.bos.service.ctbotp.convert.mapping;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ctbotp.BaseDataPropInfo;
import kd.bos.entity.ctbotp.CtCRValByCondition;
import kd.bos.entity.ctbotp.CtCRValByConditions;
import kd.bos.entity.ctbotp.CtDataBaseDataValue;
import kd.bos.entity.ctbotp.CtDataEntity;
import kd.bos.entity.ctbotp.CtDataEntityField;
import kd.bos.entity.ctbotp.CtDataEntityFieldValue;
import kd.bos.entity.ctbotp.CtDataItemClassValue;
import kd.bos.entity.ctbotp.CtFieldConvertType;
import kd.bos.entity.ctbotp.CtFieldMapItem;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.ItemClassTypeProp;
import kd.bos.entity.property.LongProp;
import kd.bos.service.ctbotp.convert.CtSingleRuleContext;
import kd.bos.service.ctbotp.convert.batchrequest.CtBatchRequestManager;
import kd.bos.service.ctbotp.convert.batchrequest.CtItemClassFieldSetValueRequest;
import kd.bos.service.ctbotp.convert.var.CtSourceFieldVariable;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 适配基础资料动态表单属性类型字段映射处理类
 *
 */
public class CtMappingItemClassField extends CtMappingBaseDataField {

	/**
	 * 源头基础资料动态表单属性
	 */
	private ItemClassProp srcItemClassProp;
	
	
	/**
	 * 源头动态表单所关联基础资料实体属性
	 */
	private ItemClassTypeProp itemClassTypeProp;
	
	public ItemClassProp getSrcItemClassProp() {
		return srcItemClassProp;
	}
	
	public ItemClassTypeProp getItemClassTypeProp() {
		return itemClassTypeProp;
	}

	public CtDataEntityField getTargetFieldProp() {
		return super.getTargetFieldProp();
	}

	/**
	 * itemClassTypeProp is set only when an ItemClassProp was found and its type prop name is
	 * non-empty. The cast assumes the source property under that name is an ItemClassTypeProp.
	 */
	@Override
	public void initialize(CtSingleRuleContext ruleContext, CtFieldMapItem fieldMapItem) {
		super.initialize(ruleContext, fieldMapItem);
		this.srcItemClassProp = findItemClassProp();
		
		if (this.srcItemClassProp != null && StringUtils.isNotEmpty(this.srcItemClassProp.getTypePropName())) {
			String itemClassTypePropKey = this.srcItemClassProp.getTypePropName();
			this.itemClassTypeProp = (ItemClassTypeProp)ruleContext.getContext().getSourceMainType().findProperty(itemClassTypePropKey);
		}
	}

	@Override
	public synchronized Object calcMapValue(Map<String, BaseDataPropInfo> baseDataPropInfoMap, Map<String, DynamicProperty> fldProperties,
			List<DynamicObject> sourceRows) {
		Object mapValue = super.calcMapValue(baseDataPropInfoMap, fldProperties, sourceRows);

		return mapValue;	
		
	}
	
	/**
	 * Nothing is queued when the computed value is neither a CtDataBaseDataValue nor a Long; this
	 * includes null. Nothing is queued either when the type value is blank. In that case the
	 * request built above is simply discarded.
	 */
	@Override
	public synchronized void calcAndMappingValue(Map<String, BaseDataPropInfo> baseDataPropInfoMap,
			Map<String, DynamicProperty> fldProperties, List<DynamicObject> sourceRows, CtDataEntity activeRow, CtBatchRequestManager batchRequestManager) {
		Object baseDataValue = calcMapValue(baseDataPropInfoMap, fldProperties, sourceRows);

		if(!(baseDataValue instanceof  CtDataBaseDataValue || baseDataValue instanceof Long)){
			return;
		}
		
		//压入请求里
		CtItemClassFieldSetValueRequest setValueRequest = new CtItemClassFieldSetValueRequest();
		setValueRequest.setFieldMapItem(getFieldMap());
		setValueRequest.setTargetFieldProp(getTargetFieldProp());
		setValueRequest.setActiveRow(activeRow);
		// The type value is the number of the base-data entity. It is used as the metadata key on
		// the next lines.
		Object itemClassTypeValue = tryGetItemClassTypeValue(fldProperties, sourceRows);
		if(StringUtils.isBlank(itemClassTypeValue)){
			return;
		}
		String baseEntityNumber = String.valueOf(itemClassTypeValue);
		// The cast assumes the entity found under that number is a base-data entity type.
		BasedataEntityType basedataEntityType = (BasedataEntityType) EntityMetadataCache.getDataEntityType(baseEntityNumber);
		String itemClassBaseDataPropNumberProp = basedataEntityType.getNumberProperty();
		ISimpleProperty itemClassBaseDataPropPkProp = basedataEntityType.getPrimaryKey();

		String baseDataNumberVal = null;
		String itemClassId;
		// A Long value supplies only an id, so the number stays null. A CtDataBaseDataValue
		// supplies both id and number.
		if(baseDataValue instanceof Long){
			itemClassId = String.valueOf(baseDataValue);
		}else{
			itemClassId = ((CtDataBaseDataValue)baseDataValue).getId();
			baseDataNumberVal = ((CtDataBaseDataValue)baseDataValue).getNumber();
		}



		CtDataItemClassValue ItemClassValue = new CtDataItemClassValue(baseEntityNumber, itemClassBaseDataPropPkProp.getName(), itemClassId,
				itemClassBaseDataPropNumberProp, baseDataNumberVal);
		// When the entity's primary key is a LongProp, the string id is turned back into a long.
		// For example, "1001" becomes 1001L. A non-numeric id makes Long.parseLong throw
		// NumberFormatException.
		if(itemClassBaseDataPropPkProp instanceof LongProp){
			ItemClassValue.setBaseDataPkVal(Long.parseLong(String.valueOf(ItemClassValue.getBaseDataPkVal())));
		}
		setValueRequest.setItemClassValue(ItemClassValue);
		setValueRequest.setMappingField(this);
		
		batchRequestManager.getBatchItemClassField().getRequests().add(setValueRequest);
	}
	
	
	
	/**
	 * Uses the source type property when one was resolved. It reads that property's value from the
	 * first source row, and returns null if fldProperties lacks it or sourceRows is null or empty.
	 * Only when no type property exists does it fall back to the target field's base-data number.
	 */
	private Object tryGetItemClassTypeValue(Map<String, DynamicProperty> fldProperties, List<DynamicObject> sourceRows) {
		if(itemClassTypeProp != null && itemClassTypeProp.getName() != null) {
	        DynamicProperty  itemClassTypeProperty = fldProperties.get(itemClassTypeProp.getName());
            if(itemClassTypeProperty != null && CollectionUtils.isNotEmpty(sourceRows)) {
        	    return itemClassTypeProperty.getValue(sourceRows.get(0));
	        }
         } else if(targetFieldProp != null){
			return targetFieldProp.getBaseDataNumber();
		}
	     return null;
	}
	
	
	public void setItemClassPropValue(CtDataEntity activeRow, CtDataEntityFieldValue newValue) {
		// A null new value writes an item-class value built from null, which clears the target
		// field.
		if(newValue == null) {
			//置空
			targetFieldProp.setValue(activeRow, CtDataEntityFieldValue.CreateItemClassValue(null));
		}else {
		    targetFieldProp.setValue(activeRow, newValue);
		}
	}

	/**
	 * 当前字段转换对应的源头基础资料动态表单属性
	 */
	private ItemClassProp findItemClassProp() {
		// Applies the same selection rules as the flex mapping. SourceField always qualifies.
		// Formula qualifies only when it equals the first variable. ByCondition qualifies only
		// when every condition expression is null, equals the variable, or does not mention it. It
		// returns the source field only when that field is an ItemClassProp, and null otherwise.
		boolean getSourceField = false;
	    if(!vars.isEmpty() && vars.get(0) instanceof CtSourceFieldVariable){
	    	if(fieldMapItem.getCtFieldConvertType() == CtFieldConvertType.SourceField) {
	    		getSourceField = true;
	    	}else if(fieldMapItem.getCtFieldConvertType() == CtFieldConvertType.Formula) {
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
		        if(var.getSourceField() instanceof ItemClassProp) {
		    		return (ItemClassProp)var.getSourceField();
		    	}
	    	}
	    }
	    return null;
	}
	
	
	
}
