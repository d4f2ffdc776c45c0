package kd.bos.entity.ctbotp.plugin.tracker.args;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityType;
import kd.bos.entity.ctbotp.runtime.CtWriteBackRuleElement;
import lombok.Getter;

/**
 * Event on one source row written back from one target row: the write-back rule, the source bill
 * type, the entity and row of the source, and the entity and row of the target.
 */
@Getter
public abstract class CtWriteBackRowEventArgs {

    private final CtWriteBackRuleElement rule;
    private final BillEntityType srcSubMainType;
    private final EntityType srcEntity;
    private final DynamicObject srcActiveRow;
    private final EntityType targetEntity;
    private final DynamicObject targetActiveRow;

    protected CtWriteBackRowEventArgs(CtWriteBackRuleElement rule, BillEntityType srcSubMainType, EntityType srcEntity,
                                      DynamicObject srcActiveRow, EntityType targetEntity, DynamicObject targetActiveRow) {
        this.rule = rule;
        this.srcSubMainType = srcSubMainType;
        this.srcEntity = srcEntity;
        this.srcActiveRow = srcActiveRow;
        this.targetEntity = targetEntity;
        this.targetActiveRow = targetActiveRow;
    }
}
