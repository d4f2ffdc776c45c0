package kd.bos.entity.ctbotp.runtime;

import kd.bos.entity.function.FunctionTypes;

/**
 * Functions the business clouds add to convert rule expressions, beside the common ones.
 */
public class CtConvertFuncLoader {
    private CtConvertFuncLoader() {
    }

    /** No business cloud registers functions of its own here, so the set is empty. */
    public static FunctionTypes loadBizCloudFuncTypes() {
        return new FunctionTypes();
    }
}
