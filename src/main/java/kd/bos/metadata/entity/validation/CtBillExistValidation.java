/*
 * Serializable validation metadata holding two flags, exposed as the CheckCtTBill and CheckCtSBill
 * properties. createValidate writes these flags, together with the runtime validator class name,
 * into the validator configuration map.
 */
package kd.bos.metadata.entity.validation;

import java.io.Serializable;
import java.util.Map;

import kd.bos.dataentity.entity.SimplePropertyAttribute;

public class CtBillExistValidation extends Validation implements Serializable {

    private static final long serialVersionUID = 2180724388693170640L;

    /**
     * 是否校验协同开发目标单存在
     **/
    private boolean checkCtTBill;

    /**
     * 是否校验协同开发协同源单存在
     **/
    private boolean checkCtSBill;

    @SimplePropertyAttribute(name = "CheckCtTBill")
    public boolean isCheckCtTBill() {
        return checkCtTBill;
    }

    public void setCheckCtTBill(boolean checkCtTBill) {
        this.checkCtTBill = checkCtTBill;
    }

    @SimplePropertyAttribute(name = "CheckCtSBill")
    public boolean isCheckCtSBill() {
        return checkCtSBill;
    }

    public void setCheckCtSBill(boolean checkCtSBill) {
        this.checkCtSBill = checkCtSBill;
    }

    @Override
    public Map<String, Object> createValidate() {
        Map<String, Object> validator = super.createValidate();
        // Adds to the map built by super.createValidate, so the base entries are kept. The class
        // key selects the runtime validator, and the two flag keys match the property attribute
        // names.
        validator.put("class", "kd.bos.service.operation.validate.CtBillExistValidator");
        validator.put("CheckCtTBill", this.isCheckCtTBill());
        validator.put("CheckCtSBill", this.isCheckCtSBill());
        return validator;
    }
}
