package kd.bos.entity.ctbotp.runtime;

import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.ctbotp.CtConvertRuleElement;
import kd.bos.entity.formula.ExpressionContext;
import kd.bos.entity.formula.OutValue;
import kd.bos.entity.function.BatchFuncRunParam;
import lombok.Getter;
import lombok.Setter;

/**
 * Context a convert rule expression runs in: the current source row, its field properties and
 * the push it belongs to. Variables resolve to the fields of the current row.
 */
@Getter
@Setter
public class CtCRExpressionContext implements ExpressionContext {
    private final BillEntityType sourceMainType;
    private final BillEntityType targetMainType;
    private final CtConvertRuleElement rule;
    private AbstractCtConvertServiceArgs convertServiceArgs;
    private OperateOption option;
    private CtCRExpressionLocalCache localCache;
    private DynamicObject activeRow;
    private Map<String, DynamicProperty> fldProperties;
    private Map<BatchFuncRunParam, Object> batchRunResult;

    public CtCRExpressionContext(BillEntityType sourceMainType, BillEntityType targetMainType, CtConvertRuleElement rule) {
        this.sourceMainType = sourceMainType;
        this.targetMainType = targetMainType;
        this.rule = rule;
    }

    @Override
    public Boolean tryGetValue(String var, OutValue<Object> value) {
        DynamicProperty prop = fldProperties == null ? null : fldProperties.get(var);
        if (prop == null || activeRow == null) {
            return Boolean.FALSE;
        }
        value.set(prop.getValueFast(activeRow));
        return Boolean.TRUE;
    }

    /**
     * As tryGetValue, but a value the reader gives for the current row (e.g. a basedata version)
     * comes first.
     */
    public Boolean tryGetValue(String var, OutValue<Object> value, Function<DynamicObject, Optional<Object>> reader) {
        if (reader != null && activeRow != null) {
            Optional<Object> read = reader.apply(activeRow);
            if (read != null && read.isPresent()) {
                value.set(read.get());
                return Boolean.TRUE;
            }
        }
        return tryGetValue(var, value);
    }
}
