// Stand-in for the platform class of the same name (the host is not part of this module).
package kd.bos.db;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.SqlParameter;

/** SQL text built from fragments joined with a space, and its positional parameters. */
public class SqlBuilder {

    private final StringBuilder sql = new StringBuilder();
    private final List<Object> params = new ArrayList<>();

    public SqlBuilder append(String fragment, Object... args) {
        if (sql.length() > 0) {
            sql.append(' ');
        }
        sql.append(fragment);
        if (args != null) {
            for (Object arg : args) {
                params.add(arg instanceof SqlParameter ? ((SqlParameter) arg).getValue() : arg);
            }
        }
        return this;
    }

    public SqlBuilder appendIn(String column, Object[] values) {
        StringBuilder in = new StringBuilder(column).append(" IN (");
        for (int i = 0; i < values.length; i++) {
            in.append(i == 0 ? "?" : ",?");
        }
        return append(in.append(')').toString(), values);
    }

    public String getSql() {
        return sql.toString();
    }

    public Object[] getParams() {
        return params.toArray();
    }

    @Override
    public String toString() {
        return getSql();
    }
}
