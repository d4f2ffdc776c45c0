/*
 * Holds everything needed to set one attachment field on one target row: the field mapping, the
 * source rows to read attachments from, and the source bill and entry keys.
 * CtBatchAttachmentFieldSetValue reads these getters, builds the new value and assigns it. It then
 * calls setValue, which hands the inherited activeRow and newValue to the mapping field to write
 * the attachment.
 */
package kd.bos.service.ctbotp.convert.batchrequest;

import java.util.List;

import kd.bos.entity.ctbotp.CtDataEntityField;
import kd.bos.entity.ctbotp.CtFieldMapItem;
import kd.bos.entity.property.AttachmentProp;
import kd.bos.service.ctbotp.convert.mapping.CtMappingAttachmentField;

//附件控件设值请求
public class CtAttachmentFieldSetValueRequest extends CtSetValueRequest {
	private CtFieldMapItem fieldMapItem;
	private CtMappingAttachmentField mappingField;
	/**
	 * Source row ids, all of the entity that owns the source attachment property; attachments from
	 * every listed row are merged into this request's value.
	 */
	private List<Object> srcRowIds;

	/**
	 * Copied into each attachment map as sourceBillPkId.
	 */
	Object srcBillPk;
	/**
	 * Copied into each attachment map as sourceEntryPkId.
	 */
	Object srcEntryPk;

	public CtFieldMapItem getFieldMapItem() {
		return fieldMapItem;
	}

	public void setFieldMapItem(CtFieldMapItem fieldMapItem) {
		this.fieldMapItem = fieldMapItem;
	}

	public CtMappingAttachmentField getMappingField() {
		return mappingField;
	}

	public void setMappingField(CtMappingAttachmentField mappingField) {
		this.mappingField = mappingField;
	}

	/**
	 * Needs setMappingField to have been called first, since it reads through the mapping field.
	 */
	public AttachmentProp getSrcAttachmentProp() {
		return getMappingField().getSrcAttachmentProp();
	}

	public CtDataEntityField getTargetAttachmentProp() {
		return super.getTargetFieldProp();
	}

	public List<Object> getSrcRowIds() {
		return srcRowIds;
	}

	public void setSrcRowIds(List<Object> srcRowIds) {
		this.srcRowIds = srcRowIds;
	}

	@Override
	public void setValue() {
		// The batch calls this only after setNewValue, so newValue already holds the assembled
		// attachment list.
		getMappingField().setAttachmentPropValue(this.activeRow, this.newValue);
	}

	public Object getSrcBillPk() {
		return srcBillPk;
	}

	public void setSrcBillPk(Object srcBillPk) {
		this.srcBillPk = srcBillPk;
	}

	public Object getSrcEntryPk() {
		return srcEntryPk;
	}

	public void setSrcEntryPk(Object srcEntryPk) {
		this.srcEntryPk = srcEntryPk;
	}
}
