/*
 * Holds one pending write of a target reference value into a row, plus source-side context: the
 * field mapping item, a get-value handler, the source reference id and the source rows. The target
 * reference id accessors read and write the inherited newValue, so setTargetRefId and setNewValue
 * change the same value. setValue then writes that value into activeRow through the target field.
 */
package kd.bos.service.ctbotp.convert.batchrequest;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ctbotp.CtDataEntityField;
import kd.bos.entity.ctbotp.CtDataEntityFieldValue;
import kd.bos.entity.ctbotp.CtFieldMapItem;
import kd.bos.service.ctbotp.convert.getvaluemode.ICtGetValueMode;

public class CtOrgSeprFieldSetValueRequest extends CtSetValueRequest {
	private CtFieldMapItem fieldMapItem;

	private ICtGetValueMode srcOrg_GetHandler;

	private Object sourceRefId;

	private List<DynamicObject> sourceRows;

	/**
	 * Starting with an empty list lets callers add source rows without a null check; setSourceRows
	 * replaces the list rather than copying into it.
	 */
	public CtOrgSeprFieldSetValueRequest(){
		this.sourceRows = new ArrayList<>();
	}

	public CtFieldMapItem getFieldMapItem() {
		return fieldMapItem;
	}

	public void setFieldMapItem(CtFieldMapItem fieldMapItem) {
		this.fieldMapItem = fieldMapItem;
	}

	@Override
	public CtDataEntityField getTargetFieldProp() {
		return super.getTargetFieldProp();
	}



	public ICtGetValueMode getSrcOrg_GetHandler() {
		return srcOrg_GetHandler;
	}

	public void setSrcOrg_GetHandler(ICtGetValueMode srcOrg_GetHandler) {
		this.srcOrg_GetHandler = srcOrg_GetHandler;
	}



	public Object getSourceRefId() {
		return sourceRefId;
	}

	public void setSourceRefId(Object sourceRefId) {
		this.sourceRefId = sourceRefId;
	}

	public List<DynamicObject> getSourceRows() {
		return sourceRows;
	}

	public void setSourceRows(List<DynamicObject> sourceRows) {
		this.sourceRows = sourceRows;
	}


	public CtDataEntityFieldValue getTargetRefId() {
		return this.newValue;
	}

	public void setTargetRefId(CtDataEntityFieldValue targetRefId) {
		this.newValue = targetRefId;
	}

	public void setValue() {
		this.getTargetFieldProp().setValue(this.activeRow, this.newValue);
	}
}
