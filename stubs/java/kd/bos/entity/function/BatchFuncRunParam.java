// Stand-in for the platform class of the same name (the host is not part of this module).
package kd.bos.entity.function;

import java.util.Arrays;
import java.util.Objects;

/** One call of a batch function: its name and argument values. */
public class BatchFuncRunParam {

    private final String funcName;
    private final Object[] params;

    public BatchFuncRunParam(String funcName, Object[] params) {
        this.funcName = funcName;
        this.params = params;
    }

    public String getFuncName() {
        return funcName;
    }

    public Object[] getParams() {
        return params;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof BatchFuncRunParam)) {
            return false;
        }
        BatchFuncRunParam other = (BatchFuncRunParam) o;
        return Objects.equals(funcName, other.funcName) && Arrays.equals(params, other.params);
    }

    @Override
    public int hashCode() {
        return Objects.hash(funcName) * 31 + Arrays.hashCode(params);
    }
}
