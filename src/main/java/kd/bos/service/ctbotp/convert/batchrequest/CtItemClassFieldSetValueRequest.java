/*
 * Request for one item-class field value in a batch. It carries the field mapping item, the
 * mapping field, the resolved item-class value and the source row ids. The source item-class
 * property and the type property are both read through the mapping field, so the mapping field
 * must be set first. setValue passes the inherited active row and new value to the mapping field
 * to write them.
 */
package kd.bos.service.ctbotp.convert.batchrequest;

import java.util.List;

import kd.bos.entity.ctbotp.CtDataItemClassValue;
import kd.bos.entity.ctbotp.CtFieldMapItem;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.ItemClassTypeProp;
import kd.bos.service.ctbotp.convert.mapping.CtMappingItemClassField;

public class CtItemClassFieldSetValueRequest extends CtSetValueRequest{

	private CtFieldMapItem fieldMapItem;
	private CtMappingItemClassField mappingField;
	private CtDataItemClassValue itemClassValue;
	private List<Object> srcRowIds;

	public CtFieldMapItem getFieldMapItem() {
		return fieldMapItem;
	}

	public void setFieldMapItem(CtFieldMapItem fieldMapItem) {
		this.fieldMapItem = fieldMapItem;
	}

	public CtMappingItemClassField getMappingField() {
		return mappingField;
	}

	public void setMappingField(CtMappingItemClassField mappingField) {
		this.mappingField = mappingField;
	}

	public CtDataItemClassValue getItemClassValue() {
		return itemClassValue;
	}

	public void setItemClassValue(CtDataItemClassValue itemClassValue) {
		this.itemClassValue = itemClassValue;
	}

	public List<Object> getSrcRowIds() {
		return srcRowIds;
	}

	public void setSrcRowIds(List<Object> srcRowIds) {
		this.srcRowIds = srcRowIds;
	}

	public ItemClassProp getSrcItemClassProp(){
		return getMappingField().getSrcItemClassProp();
	}

	public ItemClassTypeProp getItemClassTypeProp() {
		return getMappingField().getItemClassTypeProp();
	}

	@Override
	public void setValue(){
		getMappingField().setItemClassPropValue(activeRow,newValue);
	}
}
