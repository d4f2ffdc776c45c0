// Stand-in for the platform class of the same name (the host is not part of this module).
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;

/** One row of a DataSet, read by column alias or position. */
public class Row {

    private final Map<String, Integer> index;
    private final Object[] values;

    public Row(Map<String, Integer> index, Object[] values) {
        this.index = index;
        this.values = values;
    }

    private int indexOf(String name) {
        Integer i = index.get(name);
        if (i == null) {
            i = index.get(name.toLowerCase(java.util.Locale.ROOT));
        }
        if (i == null) {
            throw new IllegalArgumentException("DataSet has no field " + name);
        }
        return i;
    }

    public Object get(String name) {
        return values[indexOf(name)];
    }

    public Object get(int i) {
        return values[i];
    }

    public Long getLong(String name) {
        return toLong(get(name));
    }

    public Long getLong(int i) {
        return toLong(get(i));
    }

    public String getString(String name) {
        Object v = get(name);
        return v == null ? null : v.toString();
    }

    public String getString(int i) {
        Object v = get(i);
        return v == null ? null : v.toString();
    }

    public Integer getInteger(String name) {
        Object v = get(name);
        return v == null ? null : v instanceof Number ? ((Number) v).intValue() : Integer.valueOf(v.toString());
    }

    public BigDecimal getBigDecimal(String name) {
        Object v = get(name);
        return v == null ? null : v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString());
    }

    public Boolean getBoolean(String name) {
        Object v = get(name);
        return v == null ? null : v instanceof Boolean ? (Boolean) v : "1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString());
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    private static Long toLong(Object v) {
        if (v == null) {
            return null;
        }
        return v instanceof Number ? ((Number) v).longValue() : Long.valueOf(v.toString().trim());
    }
}
