// Stand-in for the platform class of the same name (the host is not part of this module).
package kd.bos.entity.function;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.entity.formula.ExpressionContext;
import kd.bos.formula.excel.UDFunction;

/**
 * A function of the function library. The library holds one prototype per name; getInstance gives
 * a copy bound to an expression context. A function that can run many calls at once says so with
 * isBatchCall and answers batchCall.
 */
public abstract class BOSUDFunction extends UDFunction implements Cloneable {

    protected ExpressionContext expContext;

    public BOSUDFunction getInstance(ExpressionContext expContext) {
        try {
            BOSUDFunction instance = (BOSUDFunction) clone();
            instance.expContext = expContext;
            return instance;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    public ExpressionContext getExpContext() {
        return expContext;
    }

    public boolean isBatchCall() {
        return false;
    }

    public Map<BatchFuncRunParam, Object> batchCall(List<BatchFuncRunParam> params) {
        return Collections.emptyMap();
    }
}
