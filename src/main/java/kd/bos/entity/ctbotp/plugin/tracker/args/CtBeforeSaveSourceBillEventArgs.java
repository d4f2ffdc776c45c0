package kd.bos.entity.ctbotp.plugin.tracker.args;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.BillEntityType;
import lombok.Getter;
import lombok.Setter;

/**
 * Before the written-back source bills are saved; newThread tells whether the save runs in its own
 * thread.
 */
@Getter
@Setter
public class CtBeforeSaveSourceBillEventArgs {

    private final BillEntityType srcMainType;
    private final DynamicObject[] srcDataEntities;
    private boolean newThread;

    public CtBeforeSaveSourceBillEventArgs(BillEntityType srcMainType, DynamicObject[] srcDataEntities) {
        this.srcMainType = srcMainType;
        this.srcDataEntities = srcDataEntities;
    }
}
