package kd.bos.entity.ctbotp.plugin.tracker.args;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityType;
import kd.bos.entity.ctbotp.runtime.CtWriteBackFormula;
import kd.bos.entity.ctbotp.runtime.CtWriteBackRuleElement;
import kd.bos.service.ctbotp.track.bizentity.CtRowId;
import lombok.Getter;
import lombok.Setter;

/**
 * After an amount is written into a source field: the rule item, the source field, the value
 * computed, the value really written, the control value and the target row.
 */
@Getter
public class CtAfterCommitAmountEventArgs extends CtWriteBackRowEventArgs {

    private final CtWriteBackFormula ruleItem;
    private final String srcFieldKey;
    private final BigDecimal val;
    private final BigDecimal realVal;
    private final Object cVal;
    @Setter
    private CtRowId targetRowId;

    public CtAfterCommitAmountEventArgs(CtWriteBackRuleElement rule, CtWriteBackFormula ruleItem, BillEntityType srcSubMainType,
            EntityType srcEntity, DynamicObject srcActiveRow, String srcFieldKey, BigDecimal val, BigDecimal realVal,
            Object cVal, EntityType targetEntity, DynamicObject targetActiveRow) {
        super(rule, srcSubMainType, srcEntity, srcActiveRow, targetEntity, targetActiveRow);
        this.ruleItem = ruleItem;
        this.srcFieldKey = srcFieldKey;
        this.val = val;
        this.realVal = realVal;
        this.cVal = cVal;
    }
}
