// Stand-in for the platform class of the same name (the host is not part of this module).
package kd.bos.id;

import java.sql.ResultSet;
import java.sql.Statement;

import kd.bos.db.DBManager;

/** Ids from a database sequence, handed out in blocks. */
public final class ID {

    private static final int BLOCK = 1000;
    private static long next;
    private static long limit;

    private ID() {
    }

    public static synchronized Long genLongId() {
        if (next >= limit) {
            next = nextBlock();
            limit = next + BLOCK;
        }
        return next++;
    }

    public static long[] genLongIds(int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = genLongId();
        }
        return ids;
    }

    public static String genStringId() {
        return String.valueOf(genLongId());
    }

    private static long nextBlock() {
        try (java.sql.Connection con = DBManager.openTxConnection(); Statement st = con.createStatement()) {
            con.setAutoCommit(true);
            st.execute("CREATE SEQUENCE IF NOT EXISTS ctbotp_id_seq START WITH 100000000000 INCREMENT BY " + BLOCK);
            try (ResultSet rs = st.executeQuery("SELECT NEXT VALUE FOR ctbotp_id_seq")) {
                rs.next();
                return rs.getLong(1);
            }
        } catch (java.sql.SQLException e) {
            throw DBManager.wrap(e);
        }
    }
}
