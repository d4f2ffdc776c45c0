// Stand-in for the platform class of the same name (the host is not part of this module).
package kd.bos.entity.function;

import java.util.Map;
import java.util.TreeMap;

/** The function library: function prototypes by name (names compare ignoring case). */
public class FunctionManage {

    private final Map<String, BOSUDFunction> funcMap = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    public static FunctionManage get() {
        return get(FunctionTypes.getCommonFuncs());
    }

    public static FunctionManage get(FunctionTypes functionTypes) {
        FunctionManage manage = new FunctionManage();
        if (functionTypes != null) {
            for (BOSUDFunction func : functionTypes.getFunctionTypes()) {
                manage.funcMap.put(func.getName(), func);
            }
        }
        return manage;
    }

    public Map<String, BOSUDFunction> getFuncMap() {
        return funcMap;
    }
}
