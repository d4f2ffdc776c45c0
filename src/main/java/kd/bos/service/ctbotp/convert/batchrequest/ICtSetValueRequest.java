/*
 * Contract for a pending write: a target field, an active row and a new value are set first, then
 * setValue applies the value to that row.
 */
package kd.bos.service.ctbotp.convert.batchrequest;

import kd.bos.entity.ctbotp.CtDataEntity;
import kd.bos.entity.ctbotp.CtDataEntityField;
import kd.bos.entity.ctbotp.CtDataEntityFieldValue;

public interface ICtSetValueRequest {

	public CtDataEntityField getTargetFieldProp() ;

	public void setTargetFieldProp(CtDataEntityField fieldProp);

	public CtDataEntity getActiveRow();

	public void setActiveRow(CtDataEntity activeRow);

	public CtDataEntityFieldValue getNewValue() ;

	public void setNewValue(CtDataEntityFieldValue newValue);

	public void setValue() ;
}
