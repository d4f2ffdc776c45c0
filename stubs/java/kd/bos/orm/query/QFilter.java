// Stand-in for the platform class of the same name (the host is not part of this module).
package kd.bos.orm.query;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;

/**
 * A condition "property op value" on a dotted field path, with further conditions joined by and/or
 * (evaluated left to right: ((this op1 f1) op2 f2) ...).
 */
public class QFilter implements Serializable {

    private static final long serialVersionUID = 1L;

    private String property;
    private String cp;
    private Object value;
    private List<QFilterNest> nests = new ArrayList<>();

    /** A condition joined to the one before it. */
    public static class QFilterNest implements Serializable {

        private static final long serialVersionUID = 1L;

        private String op;
        private QFilter filter;

        public QFilterNest() {
        }

        public QFilterNest(String op, QFilter filter) {
            this.op = op;
            this.filter = filter;
        }

        public String getOp() {
            return op;
        }

        public void setOp(String op) {
            this.op = op;
        }

        public QFilter getFilter() {
            return filter;
        }

        public void setFilter(QFilter filter) {
            this.filter = filter;
        }
    }

    /** How the SQL builder sees one field path: its column expression and value class. */
    public static class Column {

        private final String expression;
        private final Class<?> valueType;

        public Column(String expression, Class<?> valueType) {
            this.expression = expression;
            this.valueType = valueType;
        }
    }

    public QFilter() {
    }

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        if (filter != null) {
            nests.add(new QFilterNest("AND", filter));
        }
        return this;
    }

    public QFilter or(QFilter filter) {
        if (filter != null) {
            nests.add(new QFilterNest("OR", filter));
        }
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    public String getProperty() {
        return property;
    }

    public void setProperty(String property) {
        this.property = property;
    }

    public String getCP() {
        return cp;
    }

    public void setCP(String cp) {
        this.cp = cp;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public List<QFilterNest> getNests() {
        return nests;
    }

    public void setNests(List<QFilterNest> nests) {
        this.nests = nests;
    }

    /**
     * SQL of this condition and its joined ones. The resolver gives the column of a field path;
     * values are added to params in placeholder order.
     */
    public String toSql(Function<String, Column> resolver, List<Object> params) {
        StringBuilder sql = new StringBuilder("(").append(conditionSql(resolver, params)).append(')');
        for (QFilterNest nest : nests) {
            sql.insert(0, '(').append(' ').append(nest.getOp()).append(' ')
                    .append(nest.getFilter().toSql(resolver, params)).append(')');
        }
        return sql.toString();
    }

    private String conditionSql(Function<String, Column> resolver, List<Object> params) {
        String op = cp == null ? "=" : cp.trim().toLowerCase(Locale.ROOT).replaceAll("\\s+", " ");
        Column col = resolver.apply(property);
        String c = col.expression;
        switch (op) {
            case "is null":
                return c + " IS NULL";
            case "is not null":
                return c + " IS NOT NULL";
            case "in":
            case "not in": {
                List<Object> values = values(value);
                if (values.isEmpty()) {
                    return "in".equals(op) ? "1=0" : "1=1";
                }
                StringBuilder in = new StringBuilder(c).append("in".equals(op) ? " IN (" : " NOT IN (");
                for (int i = 0; i < values.size(); i++) {
                    in.append(i == 0 ? "?" : ",?");
                    params.add(convert(values.get(i), col.valueType));
                }
                return in.append(')').toString();
            }
            case "like":
            case "not like":
                params.add(value == null ? null : value.toString());
                return c + ("like".equals(op) ? " LIKE ?" : " NOT LIKE ?");
            case "=":
            case "!=":
            case "<>":
            case ">":
            case "<":
            case ">=":
            case "<=": {
                if (value == null) {
                    return c + ("=".equals(op) ? " IS NULL" : " IS NOT NULL");
                }
                params.add(convert(value, col.valueType));
                return c + ' ' + ("!=".equals(op) ? "<>" : op) + " ?";
            }
            default:
                throw new IllegalArgumentException("QFilter: unknown compare type " + cp);
        }
    }

    private static List<Object> values(Object value) {
        List<Object> list = new ArrayList<>();
        if (value instanceof Collection) {
            list.addAll((Collection<?>) value);
        } else if (value != null && value.getClass().isArray()) {
            int n = Array.getLength(value);
            for (int i = 0; i < n; i++) {
                list.add(Array.get(value, i));
            }
        } else if (value != null) {
            list.add(value);
        }
        return list;
    }

    /** Brings a value to the column's class, so text and numbers compare as the column holds them. */
    private static Object convert(Object v, Class<?> type) {
        if (v == null || type == null) {
            return v;
        }
        try {
            if (type == String.class && !(v instanceof String)) {
                return v.toString();
            }
            if ((type == Long.class || type == long.class) && !(v instanceof Long)) {
                return v instanceof Number ? ((Number) v).longValue() : Long.valueOf(v.toString().trim());
            }
            if ((type == Integer.class || type == int.class) && !(v instanceof Integer)) {
                return v instanceof Number ? ((Number) v).intValue() : Integer.valueOf(v.toString().trim());
            }
        } catch (NumberFormatException e) {
            return v;
        }
        return v;
    }

    @Override
    public String toString() {
        StringBuilder s = new StringBuilder();
        s.append(property).append(' ').append(cp).append(' ');
        s.append(value instanceof Collection || value == null || !value.getClass().isArray()
                ? String.valueOf(value) : values(value).toString());
        for (QFilterNest nest : nests) {
            s.insert(0, '(').append(' ').append(nest.getOp().toLowerCase(Locale.ROOT)).append(' ')
                    .append(nest.getFilter()).append(')');
        }
        return s.toString();
    }
}
