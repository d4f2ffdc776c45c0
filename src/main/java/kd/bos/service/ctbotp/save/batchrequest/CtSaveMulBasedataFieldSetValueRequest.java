/*
 * Set-value request for a multi-select basedata target field. It keeps the mapping field, field
 * map item, source row ids and basedata numbers and values, and setValue passes newValue to the
 * mapping field, which does the write on activeRow.
 */
package kd.bos.service.ctbotp.save.batchrequest;

import java.util.List;

import kd.bos.entity.ctbotp.CtDataBaseDataValue;
import kd.bos.entity.ctbotp.CtFieldMapItem;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.service.ctbotp.save.mapping.CtSaveMappingMulBasedataField;

public class CtSaveMulBasedataFieldSetValueRequest extends CtSaveSetValueRequest {
	private CtFieldMapItem fieldMapItem;

	private CtSaveMappingMulBasedataField mappingField;
	// 源单据ID（多个，关联出BD与核算）
	private List<Object> srcRowIds;
	// 源单据基础资料的安全编码集合
	private Object basedataNumbers;
	private List<CtDataBaseDataValue> ctDataBaseDataInfos;

	public List<CtDataBaseDataValue> getCtDataBaseDataInfos() {
		return ctDataBaseDataInfos;
	}

	public void setCtDataBaseDataInfos(List<CtDataBaseDataValue> ctDataBaseDataInfos) {
		this.ctDataBaseDataInfos = ctDataBaseDataInfos;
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

	public CtSaveMappingMulBasedataField getMappingField() {
		return this.mappingField;
	}

	public void setMappingField(CtSaveMappingMulBasedataField mappingField) {
		this.mappingField = mappingField;
	}

	/**
	 * Reads the source prop from the mapping field, so setMappingField must be called first.
	 */
	public MulBasedataProp getSrcMulBasedataProp() {
		return getMappingField().getSrcMulBasedataProp();
	}

	/**
	 * A separate accessor rather than an override of getTargetFieldProp; the cast throws
	 * ClassCastException for other property types.
	 */
	public MulBasedataProp getTargetMulBasedataProp() {
		return (MulBasedataProp)super.getTargetFieldProp();
	}

	public List<Object> getSrcRowIds() {
		return this.srcRowIds;
	}

	public void setSrcRowIds(List<Object> srcRowIds) {
		this.srcRowIds = srcRowIds;
	}

	/**
	 * Delegates the write to the mapping field instead of setting a property here, so it too needs
	 * the mapping field set.
	 */
	@Override
	public void setValue() {
		getMappingField().setMulBasedataPropValue(activeRow, newValue);
	}
}
