package kd.bos.service.ctbotp.convert;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/** Test validator on the tq4_tgtbill save: refuses a bill holding a line whose note is "refuse". */
public class Tq4RefuseLineValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity bill : getDataEntities()) {
            for (DynamicObject line : bill.getDataEntity().getDynamicObjectCollection("entryentity")) {
                if ("refuse".equals(line.getString("note"))) {
                    addFatalErrorMessage(bill, "TQ4 line refused");
                    break;
                }
            }
        }
    }
}
