/*
 * Passes a plug-in the rule and the source and target rows of a source row that has just been
 * closed; it adds no fields, so every value sits in the parent's read-only fields.
 */
package kd.bos.entity.ctbotp.plugin.tracker.args;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityType;
import kd.bos.entity.ctbotp.runtime.CtWriteBackRuleElement;

/**
 * After a source row is closed.
 */
public class CtAfterCloseRowEventArgs extends CtWriteBackRowEventArgs {

    public CtAfterCloseRowEventArgs(CtWriteBackRuleElement rule, BillEntityType srcSubMainType, EntityType srcEntity,
            DynamicObject srcActiveRow, EntityType targetEntity, DynamicObject targetActiveRow) {
        // Hands each argument to the parent unchanged and in the same order.
        super(rule, srcSubMainType, srcEntity, srcActiveRow, targetEntity, targetActiveRow);
    }
}
