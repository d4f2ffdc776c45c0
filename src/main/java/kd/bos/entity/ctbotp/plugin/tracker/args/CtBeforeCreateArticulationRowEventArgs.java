package kd.bos.entity.ctbotp.plugin.tracker.args;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityType;
import lombok.Getter;
import lombok.Setter;

/**
 * Before the tracker rows of a target row are built from its link rows. A plug-in may cancel it,
 * or keep the link rows' amounts as they are instead of spreading them again.
 */
@Getter
@Setter
public class CtBeforeCreateArticulationRowEventArgs {

    private final EntityType entityType;
    private final DynamicObject activeRow;
    private final DynamicObjectCollection linkRows;
    private boolean cancel;
    private boolean cancelReDistributeAmount;

    public CtBeforeCreateArticulationRowEventArgs(EntityType entityType, DynamicObject activeRow, DynamicObjectCollection linkRows) {
        this.entityType = entityType;
        this.activeRow = activeRow;
        this.linkRows = linkRows;
    }
}
