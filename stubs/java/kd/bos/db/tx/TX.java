// Stand-in for the platform class of the same name (the host is not part of this module).
package kd.bos.db.tx;

import java.util.ArrayDeque;
import java.util.Deque;

import kd.bos.db.DBManager;

/** Transaction scopes per thread, on the stand-in's one database. */
public final class TX {

    private static final ThreadLocal<Deque<TXHandle>> SCOPES = ThreadLocal.withInitial(ArrayDeque::new);

    private TX() {
    }

    /** A new transaction on its own connection, apart from any outer one. */
    public static TXHandle requiresNew() {
        return push(new TXHandle(null, DBManager.openTxConnection()));
    }

    /** Joins the current transaction, or begins one when there is none. */
    public static TXHandle beginRequired() {
        TXHandle current = current();
        if (current != null && current.getConnection() != null) {
            return push(new TXHandle(current, null));
        }
        return requiresNew();
    }

    /** Runs outside any transaction: each statement commits by itself. */
    public static TXHandle notSupported() {
        return push(new TXHandle(null, null));
    }

    /** Innermost open scope of this thread, or null. */
    public static TXHandle current() {
        return SCOPES.get().peek();
    }

    private static TXHandle push(TXHandle handle) {
        SCOPES.get().push(handle);
        return handle;
    }

    static void pop(TXHandle handle) {
        SCOPES.get().remove(handle);
    }
}
