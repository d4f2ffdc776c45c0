// Stand-in for the platform class of the same name (the host is not part of this module).
package kd.bos.db;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.ErrorCode;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.OrmTable;

/**
 * The stand-in's one embedded H2 database: connections (the current transaction's, or one per
 * statement), parameter binding, and lazy DDL of tables and columns.
 */
public final class DBManager {

    public static final String DEFAULT_URL = "jdbc:h2:mem:ctbotp;DB_CLOSE_DELAY=-1;MODE=MySQL;DATABASE_TO_LOWER=TRUE";

    /** Known columns per table (lower case), filled as tables are created or found. */
    private static final Map<String, Set<String>> TABLES = new ConcurrentHashMap<>();

    private static final Log LOG = LogFactory.getLog(DBManager.class);

    private static volatile boolean started;
    private static Connection keeper;

    @FunctionalInterface
    public interface SqlWork<T> {
        T run(Connection con) throws Exception;
    }

    private DBManager() {
    }

    public static String url() {
        return System.getProperty("ctbotp.db.url", DEFAULT_URL);
    }

    private static Connection open() throws SQLException {
        Connection con = DriverManager.getConnection(url(), "sa", "");
        if (!started) {
            start(con);
        }
        return con;
    }

    /** The platform's own fixed tables that the module's SQL reads. */
    private static synchronized void start(Connection con) throws SQLException {
        if (started) {
            return;
        }
        started = true;
        // One connection stays open, so an in-memory database lives as long as the process.
        keeper = DriverManager.getConnection(url(), "sa", "");
        try (Statement st = con.createStatement()) {
            st.execute("CREATE TABLE IF NOT EXISTS t_meta_entitydesign (fid VARCHAR PRIMARY KEY, fnumber VARCHAR,"
                    + " fsubsysid INT, fbizappid VARCHAR)");
        }
    }

    /** A connection for a new transaction scope (auto-commit off). */
    public static Connection openTxConnection() {
        try {
            Connection con = open();
            con.setAutoCommit(false);
            return con;
        } catch (SQLException e) {
            throw wrap(e);
        }
    }

    /** Runs the work on the current transaction's connection, or on a connection of its own. */
    public static <T> T run(SqlWork<T> work) {
        TXHandle tx = TX.current();
        Connection txCon = tx == null ? null : tx.getConnection();
        try {
            if (txCon != null) {
                return work.run(txCon);
            }
            try (Connection con = open()) {
                return work.run(con);
            }
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw wrap(e);
        }
    }

    public static <T> T query(String sql, Object[] params, ResultSetHandler<T> handler) {
        return run(con -> {
            try (PreparedStatement ps = con.prepareStatement(sql)) {
                bind(ps, params);
                try (ResultSet rs = ps.executeQuery()) {
                    return handler.handle(rs);
                }
            }
        });
    }

    public static int execute(String sql, Object[] params) {
        return run(con -> {
            try (PreparedStatement ps = con.prepareStatement(sql)) {
                bind(ps, params);
                return ps.executeUpdate();
            }
        });
    }

    public static void executeBatch(String sql, List<Object[]> rows) {
        if (rows.isEmpty()) {
            return;
        }
        run(con -> {
            try (PreparedStatement ps = con.prepareStatement(sql)) {
                for (Object[] row : rows) {
                    bind(ps, row);
                    ps.addBatch();
                }
                return ps.executeBatch();
            }
        });
    }

    public static void bind(PreparedStatement ps, Object[] params) throws SQLException {
        if (params == null) {
            return;
        }
        for (int i = 0; i < params.length; i++) {
            ps.setObject(i + 1, toJdbc(params[i]));
        }
    }

    public static Object toJdbc(Object value) {
        if (value instanceof SqlParameter) {
            value = ((SqlParameter) value).getValue();
        }
        if (value instanceof java.util.Date && !(value instanceof Timestamp) && !(value instanceof java.sql.Date)) {
            return new Timestamp(((java.util.Date) value).getTime());
        }
        if (value instanceof ILocaleString) {
            return ((ILocaleString) value).getLocaleValue();
        }
        if (value instanceof Enum) {
            return ((Enum<?>) value).name();
        }
        if (value instanceof Character) {
            return value.toString();
        }
        return value;
    }

    /** A value read from a column: timestamps as dates, decimals without the column's trailing zeros. */
    public static Object fromJdbc(Object value) {
        if (value instanceof Timestamp) {
            return new java.util.Date(((Timestamp) value).getTime());
        }
        if (value instanceof java.math.BigDecimal) {
            java.math.BigDecimal d = ((java.math.BigDecimal) value).stripTrailingZeros();
            return d.scale() < 0 ? d.setScale(0) : d;
        }
        return value;
    }

    /** SQL column type for a property value class. */
    public static String sqlType(Class<?> type) {
        if (type == null) {
            return "VARCHAR";
        }
        if (type == Long.class || type == long.class) {
            return "BIGINT";
        }
        if (type == Integer.class || type == int.class || type == Short.class || type == short.class) {
            return "INT";
        }
        if (type == java.math.BigDecimal.class || type == Double.class || type == double.class
                || type == Float.class || type == float.class) {
            return "DECIMAL(38,10)";
        }
        if (type == Boolean.class || type == boolean.class) {
            return "BOOLEAN";
        }
        if (java.util.Date.class.isAssignableFrom(type)) {
            return "TIMESTAMP";
        }
        return "VARCHAR";
    }

    public static String quote(String identifier) {
        return '"' + identifier.toLowerCase(Locale.ROOT) + '"';
    }

    /**
     * Creates the table when missing and adds missing columns. Columns are name to SQL type, the
     * first one is the primary key. DDL runs on a connection of its own, since it would commit the
     * current transaction.
     */
    public static synchronized void ensureTable(String table, Map<String, String> columns) {
        String key = table.toLowerCase(Locale.ROOT);
        Set<String> known = TABLES.get(key);
        if (known != null && known.containsAll(lower(columns.keySet()))) {
            return;
        }
        try (Connection con = open(); Statement st = con.createStatement()) {
            if (known == null) {
                known = existingColumns(con, key);
            }
            if (known.isEmpty()) {
                StringBuilder ddl = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(quote(key)).append(" (");
                boolean first = true;
                for (Map.Entry<String, String> col : columns.entrySet()) {
                    ddl.append(first ? "" : ", ").append(quote(col.getKey())).append(' ').append(col.getValue());
                    if (first) {
                        ddl.append(" PRIMARY KEY");
                    }
                    first = false;
                }
                st.execute(ddl.append(')').toString());
            } else {
                for (Map.Entry<String, String> col : columns.entrySet()) {
                    if (!known.contains(col.getKey().toLowerCase(Locale.ROOT))) {
                        st.execute("ALTER TABLE " + quote(key) + " ADD COLUMN IF NOT EXISTS " + quote(col.getKey())
                                + ' ' + col.getValue());
                    }
                }
            }
            known = new HashSet<>(known);
            known.addAll(lower(columns.keySet()));
            TABLES.put(key, known);
        } catch (SQLException e) {
            throw wrap(e);
        }
    }

    private static Set<String> existingColumns(Connection con, String table) throws SQLException {
        Set<String> cols = new HashSet<>();
        DatabaseMetaData md = con.getMetaData();
        try (ResultSet rs = md.getColumns(null, null, table, null)) {
            while (rs.next()) {
                cols.add(rs.getString("COLUMN_NAME").toLowerCase(Locale.ROOT));
            }
        }
        return cols;
    }

    private static List<String> lower(Set<String> names) {
        List<String> list = new ArrayList<>(names.size());
        for (String n : names) {
            list.add(n.toLowerCase(Locale.ROOT));
        }
        return list;
    }

    /** Creates the tables of every entity with metadata (host boot); an entity that fails is logged. */
    public static void createEntityTables() {
        for (String number : EntityMetadataCache.getEntityNumbers()) {
            try {
                OrmTable.of(EntityMetadataCache.getDataEntityType(number));
            } catch (RuntimeException e) {
                LOG.warn("No tables for entity " + number + ": " + e.getMessage());
            }
        }
    }

    /** Whether the failure is a statement on a table that does not exist (yet). */
    public static boolean isMissingTable(Throwable e) {
        for (Throwable t = e; t != null; t = t.getCause()) {
            if (t instanceof SQLException && "42S02".equals(((SQLException) t).getSQLState())) {
                return true;
            }
        }
        return false;
    }

    public static KDException wrap(Exception e) {
        return new KDException(e, new ErrorCode("bos.db", String.valueOf(e.getMessage())));
    }

    public static void closeQuietly(Connection con) {
        try {
            con.close();
        } catch (SQLException ignored) {
            // nothing to do
        }
    }
}
