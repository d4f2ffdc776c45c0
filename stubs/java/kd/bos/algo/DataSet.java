// Stand-in for the platform class of the same name (the host is not part of this module).
package kd.bos.algo;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;

/** Rows of a query, already read from the database. */
public class DataSet implements Iterable<Row>, Iterator<Row>, AutoCloseable {

    private final String[] fields;
    private final Class<?>[] fieldTypes;
    private final Map<String, Integer> index = new HashMap<>();
    private final List<Object[]> rows;
    private int pos;

    public DataSet(String[] fields, Class<?>[] fieldTypes, List<Object[]> rows) {
        this.fields = fields;
        this.fieldTypes = fieldTypes;
        this.rows = rows;
        for (int i = 0; i < fields.length; i++) {
            index.putIfAbsent(fields[i], i);
            index.putIfAbsent(fields[i].toLowerCase(Locale.ROOT), i);
        }
    }

    /** Column names (the select aliases), in select order. */
    public String[] getFieldNames() {
        return fields.clone();
    }

    /** Value class of each column. */
    public Class<?>[] getFieldTypes() {
        return fieldTypes.clone();
    }

    @Override
    public boolean hasNext() {
        return pos < rows.size();
    }

    @Override
    public Row next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        return new Row(index, rows.get(pos++));
    }

    @Override
    public Iterator<Row> iterator() {
        return this;
    }

    @Override
    public void close() {
        pos = rows.size();
    }
}
