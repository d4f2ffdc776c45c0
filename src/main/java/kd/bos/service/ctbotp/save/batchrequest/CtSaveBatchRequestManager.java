/*
 * Gathers the batch helpers that fill each kind of target field while saving: decimal scale, org,
 * referenced bill, unit conversion, multi-select basedata, flex, item-class, attachment and
 * multi-language. initialize builds eight of them from the save context and a result manager, each
 * only while its field is still null; the multi-language one is reached only through its getter
 * and setter. The batchSet... and batchAfterSetBasedataValue methods then call batchDo on the
 * helpers they cover. initialize (or the setters) must supply those helpers first, or the calls
 * hit a null field.
 */
package kd.bos.service.ctbotp.save.batchrequest;

import kd.bos.service.ctbotp.convert.CtSingleRuleContext;
import kd.bos.service.ctbotp.save.CtSaveContext;
import kd.bos.service.ctbotp.save.CtSaveResultManager;

public class CtSaveBatchRequestManager {
	// 设置小数位数
	private CtSaveBatchDecimalFieldSetValue batchSetDecimalScale = null;
	/**
	 * Held for callers through the getter and setter; initialize hands the helpers its own
	 * argument, not this field, so setting this does not change what the helpers report to.
	 */
	private CtSaveResultManager ctSaveResultManager;
	// 组织设置
	private CtSaveBatchOrgSeprFieldSetValue batchOrgSepr = null;
	// 上游引用
	private CtSaveBatchRefBillFieldSetValue batchRefBill = null;
	// 单位转换
	private CtSaveBatchUnitConvert batchUnitConvert = null;
	// 多语言
	private CtSaveBatchMultiLangFieldSetValue batchMultiLang = null;
	// 多基础资料
	private CtSaveBatchMulBasedataFieldSetValue batchMulBasedata = null;
	// 弹性域
	private CtSaveBatchFlexFieldSetValue batchFlexField = null;	
    // 多类别基础资料
	private CtSaveBatchItemClassFieldSetValue batchItemClassField = null;
	//附件管理
	private CtSaveBatchAttachmentFieldSetValue batchAttachmentField = null;

	public CtSingleRuleContext getRuleContext() {
		return null;
	}

	public CtSaveResultManager getCtSaveResultManager() {
		return ctSaveResultManager;
	}

	public void setCtSaveResultManager(CtSaveResultManager ctSaveResultManager) {
		this.ctSaveResultManager = ctSaveResultManager;
	}

	/**
	 * Because each helper is built only when its field is null, a second call keeps the helpers
	 * from the first, and a helper placed by a setter beforehand is used instead of being rebuilt.
	 */
	public void initialize(CtSaveContext ctSaveContext,CtSaveResultManager ctSaveResultManager) {
		// 设置精度
		if (batchSetDecimalScale == null) {
			// The decimal-scale and unit-conversion helpers need only the target main entity type;
			// the other six also take the result manager.
			batchSetDecimalScale = new CtSaveBatchDecimalFieldSetValue(ctSaveContext.getTargetMainType());
		}

		// 设置组织
		if (batchOrgSepr == null) {
			batchOrgSepr = new CtSaveBatchOrgSeprFieldSetValue(ctSaveContext, ctSaveResultManager);
		}

		// 上游引用
		if (batchRefBill == null) {
			batchRefBill = new CtSaveBatchRefBillFieldSetValue(ctSaveContext, ctSaveResultManager);
		}

		// 单位转换
		if (batchUnitConvert == null) {
			batchUnitConvert = new CtSaveBatchUnitConvert(ctSaveContext.getTargetMainType());
		}

		// 多基础资料
		if (batchMulBasedata == null) {
			batchMulBasedata = new CtSaveBatchMulBasedataFieldSetValue(ctSaveContext, ctSaveResultManager);
		}
		
		// 设置弹性域
		if (batchFlexField == null) {
			batchFlexField = new CtSaveBatchFlexFieldSetValue(null, ctSaveResultManager);
		}
		
		//设置多类别基础资料
		if (batchItemClassField == null) {
			batchItemClassField = new CtSaveBatchItemClassFieldSetValue(null, ctSaveResultManager);
		}
		
		//附件管理
		if (batchAttachmentField == null) {
			batchAttachmentField = new CtSaveBatchAttachmentFieldSetValue(ctSaveContext, ctSaveResultManager);
		}
	}

	/**
	 * Runs the org helper first, then the multi-select basedata helper.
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
	
	public void batchSetAttachmentValue() {
		batchAttachmentField.batchDo();
	}
	
	public void batchSetRefBillValue() {
		batchRefBill.batchDo();
	}

	/**
	 * Runs decimal scale, then unit conversion; nothing here checks that batchSetBasedataValue ran
	 * before.
	 */
	public void batchAfterSetBasedataValue() {
		batchSetDecimalScale.batchDo();
		batchUnitConvert.batchDo();
	}

	public CtSaveBatchOrgSeprFieldSetValue getBatchOrgSepr() {
		return batchOrgSepr;
	}

	/**
	 * Replacing a helper after initialize sticks, since initialize only fills null fields.
	 */
	public void setBatchOrgSepr(CtSaveBatchOrgSeprFieldSetValue batchOrgSepr) {
		this.batchOrgSepr = batchOrgSepr;
	}

	public CtSaveBatchRefBillFieldSetValue getBatchRefBill() {
		return batchRefBill;
	}

	public void setBatchRefBill(CtSaveBatchRefBillFieldSetValue batchRefBill) {
		this.batchRefBill = batchRefBill;
	}

	public CtSaveBatchDecimalFieldSetValue getBatchSetDecimalScale() {
		return batchSetDecimalScale;
	}

	public void setBatchSetDecimalScale(CtSaveBatchDecimalFieldSetValue batchSetDecimalScale) {
		this.batchSetDecimalScale = batchSetDecimalScale;
	}

	public CtSaveBatchUnitConvert getBatchUnitConvert() {
		return batchUnitConvert;
	}

	public void setBatchUnitConvert(CtSaveBatchUnitConvert batchUnitConvert) {
		this.batchUnitConvert = batchUnitConvert;
	}

	public CtSaveBatchMultiLangFieldSetValue getBatchMultiLang() {
		return batchMultiLang;
	}

	public void setBatchMultiLang(CtSaveBatchMultiLangFieldSetValue batchMultiLang) {
		this.batchMultiLang = batchMultiLang;
	}

	public CtSaveBatchMulBasedataFieldSetValue getBatchMulBasedata() {
		return batchMulBasedata;
	}

	public void setBatchMulBasedata(CtSaveBatchMulBasedataFieldSetValue batchMulBasedata) {
		this.batchMulBasedata = batchMulBasedata;
	}   

	public CtSaveBatchFlexFieldSetValue getBatchFlexField() {
		return batchFlexField;
	}

	public void setBatchFlexField(CtSaveBatchFlexFieldSetValue batchFlexField) {
		this.batchFlexField = batchFlexField;
	}

	public CtSaveBatchItemClassFieldSetValue getBatchItemClassField() {
		return batchItemClassField;
	}

	public void setBatchItemClassField(CtSaveBatchItemClassFieldSetValue batchItemClassField) {
		this.batchItemClassField = batchItemClassField;
	}

	public CtSaveBatchAttachmentFieldSetValue getBatchAttachmentField() {
		return batchAttachmentField;
	}

	public void setBatchAttachmentField(CtSaveBatchAttachmentFieldSetValue batchAttachmentField) {
		this.batchAttachmentField = batchAttachmentField;
	}   
}
