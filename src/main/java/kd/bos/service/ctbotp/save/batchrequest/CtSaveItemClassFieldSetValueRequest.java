/*
 * Set-value request for an item-class target field. It holds what a batch item-class helper
 * collects for one row: field map item, mapping field, source row ids, basedata numbers and
 * values, the ItemClassId and the item-class value. setValue stores newValue in the item-class
 * prop's reference-id property on activeRow.
 */
package kd.bos.service.ctbotp.save.batchrequest;

import java.util.List;

import kd.bos.entity.ctbotp.CtDataBaseDataValue;
import kd.bos.entity.ctbotp.CtDataItemClassValue;
import kd.bos.entity.ctbotp.CtFieldMapItem;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.service.ctbotp.save.mapping.CtSaveMappingItemClassField;

public class CtSaveItemClassFieldSetValueRequest extends CtSaveSetValueRequest {
	private CtFieldMapItem fieldMapItem;
	private CtSaveMappingItemClassField mappingField;

	// 源单据ID（多个，关联出BD与核算）
	private List<Object> srcRowIds;

	/**
	 * Kept apart from newValue; setValue never reads it.
	 */
	private Object ItemClassId;

	private CtDataItemClassValue ctDataItemClassValue;
	// 源单据基础资料的安全编码集合
	private Object basedataNumbers;

	public List<CtDataBaseDataValue> getCtDataBaseDataInfos() {
		return ctDataBaseDataInfos;
	}

	public void setCtDataBaseDataInfos(List<CtDataBaseDataValue> ctDataBaseDataInfos) {
		this.ctDataBaseDataInfos = ctDataBaseDataInfos;
	}

	/**
	 * Declared after its accessors; stored and returned as given, not copied.
	 */
	private List<CtDataBaseDataValue> ctDataBaseDataInfos;

	/**
	 * Narrowed to ItemClassProp by cast; any other property type throws ClassCastException.
	 */
	@Override
	public ItemClassProp getTargetFieldProp() {
		return (ItemClassProp) super.getTargetFieldProp();
	}

	public Object getBasedataNumbers() {
		return this.basedataNumbers;
	}


	public void setBasedataNumbers(Object basedataNumbers) {
		this.basedataNumbers = basedataNumbers;
	}
	
	public CtFieldMapItem getFieldMapItem() {
		return this.fieldMapItem;
	}

	public void setFieldMapItem(CtFieldMapItem fieldMapItem) {
		this.fieldMapItem = fieldMapItem;
	}

	public CtSaveMappingItemClassField getMappingField() {
		return this.mappingField;
	}

	public void setMappingField(CtSaveMappingItemClassField mappingField) {
		this.mappingField = mappingField;
	}

	public List<Object> getSrcRowIds() {
		return this.srcRowIds;
	}

	public void setSrcRowIds(List<Object> srcRowIds) {
		this.srcRowIds = srcRowIds;
	}

	public Object getItemClassId() {
		return this.ItemClassId;
	}

	public void setItemClassId(Object ItemClassId) {
		this.ItemClassId = ItemClassId;
	}

	public CtDataItemClassValue getCtDataItemClassValue() {
		return this.ctDataItemClassValue;
	}

	public void setCtDataItemClassValue(CtDataItemClassValue ctDataItemClassValue) {
		this.ctDataItemClassValue = ctDataItemClassValue;
	}

	/**
	 * Unlike the flex request, this writes without logging; only the reference-id property
	 * changes.
	 */
	@Override
	public void setValue() {
		getTargetFieldProp().getRefIdProp().setValue(activeRow, newValue);
	}
}
