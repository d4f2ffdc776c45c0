package kd.bos.util;

/**
 * Custom parameters of the tenant, read from the settings (system properties) under their own
 * name. A parameter that is not set is off.
 */
public class CtCustomParamsUtil {
    private CtCustomParamsUtil() {
    }

    public static Boolean getCustomParamsParam(String key) {
        return Boolean.parseBoolean(System.getProperty(key));
    }
}
