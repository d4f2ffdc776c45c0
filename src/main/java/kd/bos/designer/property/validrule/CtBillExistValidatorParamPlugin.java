/*
 * Designer plugin that moves the two existence-check flags of a CtBillExistValidation between the
 * validation object and the form model. showValidation copies the object's flags into the form
 * fields, and returnValidation reads them back, using the same two field keys in both directions.
 */
package kd.bos.designer.property.validrule;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityType;
import kd.bos.metadata.entity.validation.AbstractValidationParamPlugin;
import kd.bos.metadata.entity.validation.CtBillExistValidation;

public class CtBillExistValidatorParamPlugin extends AbstractValidationParamPlugin<CtBillExistValidation> {

    static final String KEY_CHECK_CT_TBILL = "checkcttbill";
    static final String KEY_CHECK_CT_SBILL = "checkctsbill";

    /**
     * Accepts every configuration and never appends anything to sb.
     */
    public boolean checkValidation(StringBuilder sb) {
        return true;
    }

    @Override
    protected void returnValidation(CtBillExistValidation validationObj) {
        // The model values are cast to Boolean and unboxed into the boolean setters, so a null
        // field value would throw NullPointerException.
        validationObj.setCheckCtSBill((Boolean) this.getModel().getValue(KEY_CHECK_CT_SBILL));
        validationObj.setCheckCtTBill((Boolean) this.getModel().getValue(KEY_CHECK_CT_TBILL));
    }

    @Override
    protected void showValidation(CtBillExistValidation validationObj) {
        this.getView().getModel().setValue(KEY_CHECK_CT_SBILL, validationObj.isCheckCtSBill());
        this.getView().getModel().setValue(KEY_CHECK_CT_TBILL, validationObj.isCheckCtTBill());
    }

    @Override
    protected CtBillExistValidation getNewValidation() {
        return new CtBillExistValidation();
    }

    protected IDataEntityType getValidateElementType() {
        return DataEntityType.getDataEntityType(CtBillExistValidation.class);
    }
}
