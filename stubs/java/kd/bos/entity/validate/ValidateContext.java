// Stand-in for the platform class of the same name (the host is not part of this module).
package kd.bos.entity.validate;

import kd.bos.entity.MainEntityType;

/** What a validator knows about the operation it runs in. */
public class ValidateContext {

    private final MainEntityType billEntityType;
    public ValidateContext(MainEntityType billEntityType) {
        this.billEntityType = billEntityType;
    }

    public MainEntityType getBillEntityType() {
        return billEntityType;
    }
}
