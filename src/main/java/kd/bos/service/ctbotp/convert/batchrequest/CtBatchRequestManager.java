/*
 * Owns one batch handler for each kind of field value and runs them when the conversion asks.
 * initialize must be called before any batchSet method, because the handlers start as null. Each
 * handler is created only on the first initialize. Later calls keep the existing handlers, which
 * were built from the first rule context, entity map and result manager. The batchSet methods
 * simply forward to the matching handler's batchDo. The decimal-scale and unit-conversion handlers
 * are reached only through their getters. The setters let a caller swap in a different handler
 * instance.
 */
package kd.bos.service.ctbotp.convert.batchrequest;

import kd.bos.service.ctbotp.convert.CtSingleRuleContext;
import kd.bos.service.ctbotp.convert.CtSingleRuleResultManager;
import kd.bos.service.ctbotp.convert.compiler.AbstractCtEntityMap;

public class CtBatchRequestManager {

	private CtBatchDecimalFieldSetValue batchSetDecimalScale = null;
	private CtBatchOrgSeprFieldSetValue batchOrgSepr = null;
	private CtBatchRefBillFieldSetValue batchRefBill = null;
	private CtBatchUnitConvert batchUnitConvert = null;
	private CtBatchMultiLangFieldSetValue batchMultiLang = null;
	private CtBatchAttachmentFieldSetValue batchAttachment=null;
	private CtBatchMulBasedataFieldSetValue batchMulBasedata=null;
	private CtBatchFlexFieldSetValue batchFlexField=null;
	private CtBatchItemClassFieldSetValue batchItemClassField=null;
	private CtBatchBaseDataFieldSetValue batchBaseDataField=null;
		
	private CtSingleRuleContext ruleContext;

	public void initialize(CtSingleRuleContext ruleContext, CtSingleRuleResultManager ruleResultManager,
			AbstractCtEntityMap entityMap) {
		// The stored rule context is replaced on every call, even when the handlers below are kept
		// from an earlier call.
		this.ruleContext = ruleContext;
		// Each null check makes initialize idempotent for handlers: a handler set through a setter
		// is not overwritten.
		if (batchSetDecimalScale == null) {
			batchSetDecimalScale = new CtBatchDecimalFieldSetValue(ruleContext.getContext().getTargetMainType());
		}

		if (batchOrgSepr == null) {
			batchOrgSepr = new CtBatchOrgSeprFieldSetValue(ruleContext, ruleResultManager, entityMap);
		}

		if (batchRefBill == null) {
			batchRefBill = new CtBatchRefBillFieldSetValue(ruleContext, ruleResultManager, entityMap);
		}

		if (batchUnitConvert == null) {
			batchUnitConvert = new CtBatchUnitConvert(ruleContext.getContext().getTargetMainType());
		}
		
		if (batchMultiLang == null) {
			batchMultiLang = new CtBatchMultiLangFieldSetValue(ruleContext);
		}
		
		if (batchAttachment == null) {
			batchAttachment = new CtBatchAttachmentFieldSetValue(ruleContext);
		}

		if (batchMulBasedata == null) {
			batchMulBasedata = new CtBatchMulBasedataFieldSetValue(ruleContext);
		}

		if (batchFlexField == null) {
			batchFlexField= new CtBatchFlexFieldSetValue(ruleContext);
		}
		if (batchItemClassField == null) {
			batchItemClassField= new CtBatchItemClassFieldSetValue(ruleContext);
		}
		if (batchBaseDataField == null) {
			batchBaseDataField= new CtBatchBaseDataFieldSetValue(ruleContext);
		}
	}

	/**
	 * Organization-separated basedata runs before multi-basedata within this one call.
	 */
	public void batchSetBasedataValue() {
		batchOrgSepr.batchDo();
		batchMulBasedata.batchDo();
	}

	public void batchSetFlexValue() {
		batchFlexField.batchDo();
	}

	public void batchSetItemClassValue() {
		batchItemClassField.batchDo();
	}

	public void batchSetBaseDataValue() {
		batchBaseDataField.batchDo();
	}

	public void batchSetAttachmentValue() {
		batchAttachment.batchDo();
	}

	public void batchSetRefBillValue() {
		batchRefBill.batchDo();
	}

	/**
	 * Runs only the multi-language handler. When it runs relative to the basedata steps depends on
	 * the caller.
	 */
	public void batchAfterSetBasedataValue() {
		batchMultiLang.batchDo();
	}

	public CtBatchOrgSeprFieldSetValue getBatchOrgSepr() {
		return batchOrgSepr;
	}

	public void setBatchOrgSepr(CtBatchOrgSeprFieldSetValue batchOrgSepr) {
		this.batchOrgSepr = batchOrgSepr;
	}

	public CtBatchRefBillFieldSetValue getBatchRefBill() {
		return batchRefBill;
	}

	public void setBatchRefBill(CtBatchRefBillFieldSetValue batchRefBill) {
		this.batchRefBill = batchRefBill;
	}

	public CtBatchDecimalFieldSetValue getBatchSetDecimalScale() {
		return batchSetDecimalScale;
	}

	public void setBatchSetDecimalScale(CtBatchDecimalFieldSetValue batchSetDecimalScale) {
		this.batchSetDecimalScale = batchSetDecimalScale;
	}

	public CtBatchUnitConvert getBatchUnitConvert() {
		return batchUnitConvert;
	}

	public void setBatchUnitConvert(CtBatchUnitConvert batchUnitConvert) {
		this.batchUnitConvert = batchUnitConvert;
	}

	public CtBatchMultiLangFieldSetValue getBatchMultiLang() {
		return batchMultiLang;
	}

	public void setBatchMultiLang(CtBatchMultiLangFieldSetValue batchMultiLang) {
		this.batchMultiLang = batchMultiLang;
	}

	public CtBatchMulBasedataFieldSetValue getBatchMulBasedata() {
		return batchMulBasedata;
	}

	public void setBatchMulBasedata(CtBatchMulBasedataFieldSetValue batchMulBasedata) {
		this.batchMulBasedata = batchMulBasedata;
	}
	
	public CtBatchAttachmentFieldSetValue getBatchAttachment() {
		return batchAttachment;
	}

	public void setBatchAttachment(CtBatchAttachmentFieldSetValue batchAttachment) {
		this.batchAttachment = batchAttachment;
	}

	public CtBatchFlexFieldSetValue getBatchFlexField() {
		return batchFlexField;
	}

	public void setBatchFlexField(CtBatchFlexFieldSetValue batchFlexField) {
		this.batchFlexField = batchFlexField;
	}

	public CtBatchItemClassFieldSetValue getBatchItemClassField() {
		return batchItemClassField;
	}

	public void setBatchItemClassField(CtBatchItemClassFieldSetValue batchItemClassField) {
		this.batchItemClassField = batchItemClassField;
	}

	public CtBatchBaseDataFieldSetValue getBatchBaseDataField() {
		return batchBaseDataField;
	}

	public void setBatchBaseDataField(CtBatchBaseDataFieldSetValue batchBaseDataField) {
		this.batchBaseDataField = batchBaseDataField;
	}

	public CtSingleRuleContext getRuleContext() {
		return this.ruleContext;
	}	
}
