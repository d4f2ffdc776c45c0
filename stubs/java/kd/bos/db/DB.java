// Stand-in for the platform class of the same name (the host is not part of this module).
package kd.bos.db;

import org.h2.tools.SimpleResultSet;

import kd.bos.dataentity.SqlParameter;
import kd.bos.exception.KDException;
import kd.bos.id.ID;

/** Raw SQL on the stand-in's database; route keys name no other database. */
public final class DB {

    private DB() {
    }

    public static <T> T query(DBRoute route, String sql, SqlParameter[] params, ResultSetHandler<T> handler) {
        return query(sql, params, handler);
    }

    public static <T> T query(DBRoute route, SqlBuilder sql, ResultSetHandler<T> handler) {
        return query(sql.getSql(), sql.getParams(), handler);
    }

    /**
     * Tables of entity types are created the first time the types are used, so a table that does
     * not exist yet (e.g. a tracker table named at run time) holds no rows.
     */
    private static <T> T query(String sql, Object[] params, ResultSetHandler<T> handler) {
        try {
            return DBManager.query(sql, params, handler);
        } catch (KDException e) {
            if (!DBManager.isMissingTable(e)) {
                throw e;
            }
            try {
                return handler.handle(new SimpleResultSet());
            } catch (Exception ex) {
                throw DBManager.wrap(ex);
            }
        }
    }

    public static void execute(DBRoute route, String sql, SqlParameter[] params) {
        try {
            DBManager.execute(sql, params);
        } catch (KDException e) {
            if (!DBManager.isMissingTable(e)) {
                throw e;
            }
        }
    }

    public static long[] genLongIds(String table, int count) {
        return ID.genLongIds(count);
    }

    public static long[] genGlobalLongIds(int count) {
        return ID.genLongIds(count);
    }

    public static long genGlobalLongId() {
        return ID.genLongId();
    }
}
