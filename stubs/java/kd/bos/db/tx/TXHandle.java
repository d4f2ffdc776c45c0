// Stand-in for the platform class of the same name (the host is not part of this module).
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;

import kd.bos.db.DBManager;

/**
 * One transaction scope on the current thread. A scope that owns its connection commits it on
 * close, or rolls it back when marked; a joined scope passes a rollback mark to its owner. A
 * scope without connection (not supported) lets each statement commit by itself.
 */
public class TXHandle implements AutoCloseable {

    private final TXHandle owner;
    private final Connection connection;
    private boolean rollback;
    private boolean closed;

    TXHandle(TXHandle owner, Connection connection) {
        this.owner = owner;
        this.connection = connection;
    }

    /** Connection statements of this scope use, or null when each statement runs on its own. */
    public Connection getConnection() {
        return owner != null ? owner.getConnection() : connection;
    }

    public void markRollback() {
        rollback = true;
        if (owner != null) {
            owner.markRollback();
        }
    }

    public boolean isRollback() {
        return rollback;
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        TX.pop(this);
        if (owner != null || connection == null) {
            return;
        }
        try {
            if (rollback) {
                connection.rollback();
            } else {
                connection.commit();
            }
        } catch (SQLException e) {
            throw DBManager.wrap(e);
        } finally {
            DBManager.closeQuietly(connection);
        }
    }
}
