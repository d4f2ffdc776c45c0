/*
 * Set-value request for a basedata target field. It keeps the source org getter, the source
 * reference id, the source rows and basedata info, and setValue writes newValue into the basedata
 * prop's reference-id property on activeRow.
 */
package kd.bos.service.ctbotp.save.batchrequest;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ctbotp.CtDataBaseDataValue;
import kd.bos.entity.property.BasedataProp;
import kd.bos.service.ctbotp.convert.getvaluemode.ICtGetValueMode;

public class CtSaveOrgSeprFieldSetValueRequest extends CtSaveSetValueRequest {

	public CtDataBaseDataValue getBaseDataInfo() {
		return baseDataInfo;
	}

	public void setBaseDataInfo(CtDataBaseDataValue baseDataInfo) {
		this.baseDataInfo = baseDataInfo;
	}

	private ICtGetValueMode srcOrg_GetHandler;
	private Object sourceRefId;
	/**
	 * Starts as an empty list, so getSourceRows is non-null until a setter replaces it.
	 */
	private List<DynamicObject> sourceRows = new ArrayList<DynamicObject>();
	private CtDataBaseDataValue baseDataInfo;

	@Override
	public BasedataProp getTargetFieldProp() {
		return (BasedataProp) super.getTargetFieldProp();
	}

	public ICtGetValueMode getSrcOrg_GetHandler() {
		return this.srcOrg_GetHandler;
	}

	public void setSrcOrg_GetHandler(ICtGetValueMode srcOrg_GetHandler) {
		this.srcOrg_GetHandler = srcOrg_GetHandler;
	}

	public Object getSourceRefId() {
		return this.sourceRefId;
	}

	public void setSourceRefId(Object sourceRefId) {
		this.sourceRefId = sourceRefId;
	}

	public List<DynamicObject> getSourceRows() {
		return this.sourceRows;
	}

	public void setSourceRows(List<DynamicObject> sourceRows) {
		this.sourceRows = sourceRows;
	}

	/**
	 * The target ref id is the inherited newValue under another name, so setTargetRefId decides
	 * what setValue writes.
	 */
	public Object getTargetRefId() {
		return this.newValue;
	}

	public void setTargetRefId(Object targetRefId) {
		this.newValue = targetRefId;
	}
	@Override
	public void setValue() {
		getTargetFieldProp().getRefIdProp().setValue(activeRow, newValue);
	}
}
