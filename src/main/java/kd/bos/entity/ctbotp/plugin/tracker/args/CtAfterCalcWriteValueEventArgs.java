package kd.bos.entity.ctbotp.plugin.tracker.args;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityType;
import kd.bos.entity.ctbotp.runtime.CtWriteBackFormula;
import kd.bos.entity.ctbotp.runtime.CtWriteBackRuleElement;
import kd.bos.service.ctbotp.track.bizentity.CtRowId;
import lombok.Getter;

/**
 * After the value a target row writes back is computed. The value is spread over the source rows
 * in srcRowVal; a plug-in may change the split.
 */
@Getter
public class CtAfterCalcWriteValueEventArgs {

    private final EntityType entityType;
    private final DynamicObject activeRow;
    private final CtWriteBackRuleElement rule;
    private final CtWriteBackFormula ruleItem;
    private final BigDecimal val;
    private final Object cVal;
    private final Map<CtRowId, BigDecimal> srcRowVal = new HashMap<>();

    public CtAfterCalcWriteValueEventArgs(EntityType entityType, DynamicObject activeRow, CtWriteBackRuleElement rule,
            CtWriteBackFormula ruleItem, BigDecimal val, Object cVal) {
        this.entityType = entityType;
        this.activeRow = activeRow;
        this.rule = rule;
        this.ruleItem = ruleItem;
        this.val = val;
        this.cVal = cVal;
    }
}
