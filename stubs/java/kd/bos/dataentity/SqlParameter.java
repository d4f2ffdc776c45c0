// Stand-in for the platform class of the same name (the host is not part of this module).
package kd.bos.dataentity;

/** A bound SQL value: name (":x", for reading only; binding is by position), java.sql.Types code, value. */
public class SqlParameter {

    private final String name;
    private final int dbType;
    private final Object value;

    public SqlParameter(String name, int dbType, Object value) {
        this.name = name;
        this.dbType = dbType;
        this.value = value;
    }

    public SqlParameter(int dbType, Object value) {
        this(null, dbType, value);
    }

    public String getName() {
        return name;
    }

    public int getDbType() {
        return dbType;
    }

    public Object getValue() {
        return value;
    }
}
