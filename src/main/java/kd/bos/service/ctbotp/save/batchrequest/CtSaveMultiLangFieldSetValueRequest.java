/*
 * Set-value request for a multi-language text target field. It records where the source text comes
 * from: source bill id, one source row id and a list of them, the source multi-language prop, and
 * a source basedata id, prop and array of referenced prop names. setValue defers entirely to the
 * base request's write.
 */
package kd.bos.service.ctbotp.save.batchrequest;

import java.util.List;

import kd.bos.entity.ctbotp.CtFieldMapItem;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MuliLangTextProp;

public class CtSaveMultiLangFieldSetValueRequest extends CtSaveSetValueRequest {
	private CtFieldMapItem fieldMapItem;

	private Object srcBillId;

	private Object srcRowId;
	private MuliLangTextProp srcMuliLangTextProp;
	private Object srcBDId;
	private BasedataProp srcBDProp;
	private String[] srcRefBDProps;
	private List<Object> srcRowIds;

	public CtFieldMapItem getFieldMapItem() {
		return this.fieldMapItem;
	}

	public void setFieldMapItem(CtFieldMapItem fieldMapItem) {
		this.fieldMapItem = fieldMapItem;
	}

	public MuliLangTextProp getSrcMuliLangTextProp() {
		return this.srcMuliLangTextProp;
	}

	public void setSrcMuliLangTextProp(MuliLangTextProp srcMuliLangTextProp) {
		this.srcMuliLangTextProp = srcMuliLangTextProp;
	}

	public BasedataProp getSrcBDProp() {
		return this.srcBDProp;
	}

	public void setSrcBDProp(BasedataProp srcBDProp) {
		this.srcBDProp = srcBDProp;
	}

	public String[] getSrcRefBDProps() {
		return this.srcRefBDProps;
	}

	/**
	 * The array is stored as given, so later changes by the caller show through.
	 */
	public void setSrcRefBDProps(String[] srcRefBDProps) {
		this.srcRefBDProps = srcRefBDProps;
	}

	/**
	 * Narrowed to MuliLangTextProp by cast; other property types throw ClassCastException.
	 */
	@Override
	public MuliLangTextProp getTargetFieldProp() {
		return (MuliLangTextProp) super.getTargetFieldProp();
	}

	public Object getSrcBillId() {
		return this.srcBillId;
	}

	public void setSrcBillId(Object srcBillId) {
		this.srcBillId = srcBillId;
	}

	public Object getSrcRowId() {
		return this.srcRowId;
	}

	public void setSrcRowId(Object srcRowId) {
		this.srcRowId = srcRowId;
	}

	public List<Object> getSrcRowIds() {
		return this.srcRowIds;
	}

	public void setSrcRowIds(List<Object> srcRowIds) {
		this.srcRowIds = srcRowIds;
	}

	public Object getSrcBDId() {
		return this.srcBDId;
	}

	public void setSrcBDId(Object srcBDId) {
		this.srcBDId = srcBDId;
	}

	/**
	 * Overrides only to call super, so the write behaves exactly as in CtSaveSetValueRequest.
	 */
	@Override
	public void setValue() {
		super.setValue();
	}
}
