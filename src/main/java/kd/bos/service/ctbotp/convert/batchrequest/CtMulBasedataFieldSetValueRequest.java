package kd.bos.service.ctbotp.convert.batchrequest;

import java.util.List;

import kd.bos.entity.ctbotp.CtDataEntityField;
import kd.bos.entity.ctbotp.CtFieldMapItem;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.service.ctbotp.convert.mapping.CtMappingMulBasedataField;

/**
 * Request for a multi-basedata field. It stores the mapping item, the mapping field and the source
 * row ids. setValue delegates the write of the inherited active row and new value to the mapping
 * field, so the mapping field must be set before the source-property getter or setValue is used.
 */
public class CtMulBasedataFieldSetValueRequest extends CtSetValueRequest {

	private CtFieldMapItem fieldMapItem;
	private CtMappingMulBasedataField mappingField;
	private List<Object> srcRowIds;

	public CtFieldMapItem getFieldMapItem() {
		return fieldMapItem;
	}

	public void setFieldMapItem(CtFieldMapItem fieldMapItem) {
		this.fieldMapItem = fieldMapItem;
	}

	public CtMappingMulBasedataField getMappingField() {
		return mappingField;
	}

	public void setMappingField(CtMappingMulBasedataField mappingField) {
		this.mappingField = mappingField;
	}

	public MulBasedataProp getSrcMulBasedataProp(){
		return getMappingField().getSrcMulBasedataProp();
	}

	/**
	 * The base target field prop, under the name of this request kind.
	 */
	public CtDataEntityField getTargetMulBasedataProp(){
		return super.getTargetFieldProp();
	}

	public List<Object> getSrcRowIds() {
		return srcRowIds;
	}

	public void setSrcRowIds(List<Object> srcRowIds) {
		this.srcRowIds = srcRowIds;
	}

	@Override
	public void setValue(){
		getMappingField().setMulBasedataPropValue(activeRow,newValue);
	}
}
