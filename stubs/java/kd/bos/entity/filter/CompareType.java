// Stand-in for the platform class of the same name (the host is not part of this module).
package kd.bos.entity.filter;

import java.util.Locale;

/**
 * The compare types of filter rows. Ids: "=", "!=" (or "<>"), ">", ">=", "<", "<=", "in",
 * "not in", "like" (contains), "not like", "llike" (starts with), "rlike" (ends with), "is null",
 * "is not null".
 */
public enum CompareType {
    EQUALS("=", "="), NOT_EQUALS("!=", "<>"), GREATER(">", ">"), GREATER_EQUALS(">=", ">="), LESS("<", "<"),
    LESS_EQUALS("<=", "<="), IN("in", "in"), NOT_IN("not in", "not in"), LIKE("like", "contains"),
    NOT_LIKE("not like", "does not contain"), LLIKE("llike", "starts with"), RLIKE("rlike", "ends with"),
    IS_NULL("is null", "is empty"), IS_NOT_NULL("is not null", "is not empty");

    private final String id;
    private final String caption;

    CompareType(String id, String caption) {
        this.id = id;
        this.caption = caption;
    }

    public String getId() {
        return id;
    }

    public String getCaption() {
        return caption;
    }

    public boolean isMulti() {
        return this == IN || this == NOT_IN;
    }

    public static CompareType get(Object id) {
        String key = id == null ? "" : id.toString().trim().toLowerCase(Locale.ROOT).replaceAll("\\s+", " ");
        if ("<>".equals(key)) {
            return NOT_EQUALS;
        }
        if ("==".equals(key)) {
            return EQUALS;
        }
        for (CompareType type : values()) {
            if (type.id.equals(key)) {
                return type;
            }
        }
        throw new IllegalArgumentException("unknown compare type: " + id);
    }
}
