/*
 * Gives a plug-in the rule and the source and target rows before a source row is closed, and
 * carries the plug-in's answer back through a mutable cancel flag.
 */
package kd.bos.entity.ctbotp.plugin.tracker.args;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityType;
import kd.bos.entity.ctbotp.runtime.CtWriteBackRuleElement;
import lombok.Getter;
import lombok.Setter;

/**
 * Before a source row is closed; a plug-in may cancel the closing.
 */
@Getter
@Setter
public class CtBeforeCloseRowEventArgs extends CtWriteBackRowEventArgs {

    /**
     * A Java boolean starts false; a plug-in sets it to true to ask that this row's closing be
     * skipped.
     */
    private boolean cancel;

    public CtBeforeCloseRowEventArgs(CtWriteBackRuleElement rule, BillEntityType srcSubMainType, EntityType srcEntity,
            DynamicObject srcActiveRow, EntityType targetEntity, DynamicObject targetActiveRow) {
        super(rule, srcSubMainType, srcEntity, srcActiveRow, targetEntity, targetActiveRow);
    }
}
