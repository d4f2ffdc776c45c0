/*
 * Shows a plug-in the rule and the source and target rows before a source row's excess check, and
 * lets it ask, through the cancel flag, that the check be skipped.
 */
package kd.bos.entity.ctbotp.plugin.tracker.args;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityType;
import kd.bos.entity.ctbotp.runtime.CtWriteBackRuleElement;
import lombok.Getter;
import lombok.Setter;

/**
 * Before the excess check of a source row; a plug-in may cancel the check.
 */
@Getter
@Setter
public class CtBeforeExcessCheckEventArgs extends CtWriteBackRowEventArgs {

    /**
     * Starts false, the boolean default, until a plug-in calls the generated setter.
     */
    private boolean cancel;

    public CtBeforeExcessCheckEventArgs(CtWriteBackRuleElement rule, BillEntityType srcSubMainType, EntityType srcEntity,
            DynamicObject srcActiveRow, EntityType targetEntity, DynamicObject targetActiveRow) {
        super(rule, srcSubMainType, srcEntity, srcActiveRow, targetEntity, targetActiveRow);
    }
}
