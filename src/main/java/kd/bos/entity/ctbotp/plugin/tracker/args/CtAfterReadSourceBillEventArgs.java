/*
 * Hands a plug-in the source bill type and the source bills just read, both fixed at construction.
 */
package kd.bos.entity.ctbotp.plugin.tracker.args;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.BillEntityType;
import lombok.Getter;

/**
 * After the source bills are read.
 */
@Getter
public class CtAfterReadSourceBillEventArgs {

    private final BillEntityType srcMainType;
    private final DynamicObject[] srcDataEntities;

    public CtAfterReadSourceBillEventArgs(BillEntityType srcMainType, DynamicObject[] srcDataEntities) {
        this.srcMainType = srcMainType;
        // Keeps the caller's array rather than a copy, so changes to its elements reach the
        // caller.
        this.srcDataEntities = srcDataEntities;
    }
}
