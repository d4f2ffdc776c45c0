/*
 * Base pending-write request: it stores a target field, the row to change and the new value, and
 * setValue hands the row and value to the field to perform the write.
 */
package kd.bos.service.ctbotp.convert.batchrequest;

import kd.bos.entity.ctbotp.CtDataEntity;
import kd.bos.entity.ctbotp.CtDataEntityField;
import kd.bos.entity.ctbotp.CtDataEntityFieldValue;

public class CtSetValueRequest implements ICtSetValueRequest {
	protected CtDataEntityField fieldProp;
	protected CtDataEntity activeRow;
	protected Object oldValue;
	protected CtDataEntityFieldValue newValue;

	public CtDataEntityField getTargetFieldProp() {
		return fieldProp;
	}

	public void setTargetFieldProp(CtDataEntityField fieldProp) {
		this.fieldProp = fieldProp;
	}

	public CtDataEntity getActiveRow() {
		return activeRow;
	}

	public void setActiveRow(CtDataEntity activeRow) {
		this.activeRow = activeRow;
	}

	public CtDataEntityFieldValue getNewValue() {
		return newValue;
	}

	public void setNewValue(CtDataEntityFieldValue newValue) {
		this.newValue = newValue;
	}

	/**
	 * Both setTargetFieldProp and setActiveRow must be called first; the field object decides how
	 * the value lands in the row.
	 */
	public void setValue() {
		this.fieldProp.setValue(this.activeRow, this.newValue);
	}
}
