/*
 * Carries one pending write of a value into a target field of a row, together with source-side
 * context for a multi-language text mapping: the field mapping item, source bill and row ids, the
 * source multi-language text property, and a source basedata id, property and referenced property
 * names. Apart from setValue, every member only stores or returns a field. Callers therefore fill
 * the request first and then call setValue, which writes newValue into activeRow through the
 * target field kept by CtSetValueRequest.
 */
package kd.bos.service.ctbotp.convert.batchrequest;

import java.util.List;

import kd.bos.entity.ctbotp.CtDataEntityField;
import kd.bos.entity.ctbotp.CtFieldMapItem;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MuliLangTextProp;

public class CtMultiLangFieldSetValueRequest extends CtSetValueRequest {
	private CtFieldMapItem fieldMapItem;

	private Object srcBillId;
	private Object srcRowId;
	private MuliLangTextProp srcMuliLangTextProp;

	private Object srcBDId;
	private BasedataProp srcBDProp;
	/**
	 * The array is kept as passed, so later changes made by the caller show through the getter.
	 */
	private String[] srcRefBDProps;
	private List<Object> srcRowIds;
	public CtFieldMapItem getFieldMapItem() {
		return fieldMapItem;
	}

	public void setFieldMapItem(CtFieldMapItem fieldMapItem) {
		this.fieldMapItem = fieldMapItem;
	}

	public MuliLangTextProp getSrcMuliLangTextProp() {
		return srcMuliLangTextProp;
	}

	public void setSrcMuliLangTextProp(MuliLangTextProp srcMuliLangTextProp) {
		this.srcMuliLangTextProp = srcMuliLangTextProp;
	}

	public BasedataProp getSrcBDProp() {
		return srcBDProp;
	}

	public void setSrcBDProp(BasedataProp srcBDProp) {
		this.srcBDProp = srcBDProp;
	}

	public String[] getSrcRefBDProps() {
		return srcRefBDProps;
	}

	public void setSrcRefBDProps(String[] srcRefBDProps) {
		this.srcRefBDProps = srcRefBDProps;
	}

	@Override
	public CtDataEntityField getTargetFieldProp() {
		return super.getTargetFieldProp();
	}

	public Object getSrcBillId() {
		return srcBillId;
	}

	public void setSrcBillId(Object srcBillId) {
		this.srcBillId = srcBillId;
	}

	public Object getSrcRowId() {
		return srcRowId;
	}

	public void setSrcRowId(Object srcRowId) {
		this.srcRowId = srcRowId;
	}

	public List<Object> getSrcRowIds() {
		return srcRowIds;
	}

	public void setSrcRowIds(List<Object> srcRowIds) {
		this.srcRowIds = srcRowIds;
	}

	public Object getSrcBDId() {
		return srcBDId;
	}

	public void setSrcBDId(Object srcBDId) {
		this.srcBDId = srcBDId;
	}

	public void setValue() {
		super.setValue();
		fieldProp.setValue(this.activeRow, this.newValue);
	}
}
