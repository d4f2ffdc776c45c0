// Stand-in for the platform class of the same name (the host is not part of this module).
package kd.bos.dataentity.utils;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

public class StringUtils {

    public static boolean isBlank(Object value) {
        return value == null || value.toString().trim().isEmpty();
    }

    public static boolean isNotBlank(Object value) {
        return !isBlank(value);
    }

    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    public static boolean isNotEmpty(String value) {
        return !isEmpty(value);
    }

    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    public static boolean equalsIgnoreCase(String a, String b) {
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }

    public static String join(Object[] values, String separator) {
        return values == null ? null : join(Arrays.asList(values), separator);
    }

    public static String join(List<?> values, String separator) {
        if (values == null) {
            return null;
        }
        return values.stream().map(v -> v == null ? "" : v.toString()).collect(Collectors.joining(separator == null ? "" : separator));
    }

    /** Splits on any of the separator characters, dropping empty pieces. */
    public static String[] split(String value, String separatorChars) {
        return org.apache.commons.lang3.StringUtils.split(value, separatorChars);
    }

    public static boolean isNumeric(String value) {
        return org.apache.commons.lang3.StringUtils.isNumeric(value);
    }
}
