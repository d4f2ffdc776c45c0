// Stand-in for the platform class of the same name (the host is not part of this module).
package kd.bos.servicehelper.parameter;

/**
 * Bill parameters from system properties named {@code <form number>.<key>}; unset ones are null
 * (the callers then use their default). "true"/"false" come back as Boolean.
 */
public class SystemParamServiceHelper {

    public static Object getBillParameter(String formNumber, String key) {
        String value = System.getProperty(formNumber + "." + key);
        if (value == null) {
            return null;
        }
        if ("true".equalsIgnoreCase(value) || "false".equalsIgnoreCase(value)) {
            return Boolean.valueOf(value);
        }
        return value;
    }
}
