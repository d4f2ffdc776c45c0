// Stand-in for the platform class of the same name (the host is not part of this module).
package kd.bos.session;

/** Tenant settings: system property "<tenantId>.<key>", else "<key>". */
public class SystemPropertyUtils {

    private static String get(String tenantId, String key) {
        String value = tenantId == null ? null : System.getProperty(tenantId + "." + key);
        return value != null ? value : System.getProperty(key);
    }

    public static boolean getBoolean(String tenantId, String key) {
        return Boolean.parseBoolean(get(tenantId, key));
    }

    public static int getInteger(String tenantId, String key, int defaultValue) {
        String value = get(tenantId, key);
        if (value == null || value.isBlank()) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }
}
