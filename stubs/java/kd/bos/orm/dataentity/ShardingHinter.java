// Stand-in for the platform class of the same name (the host is not part of this module).
package kd.bos.orm.dataentity;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.xdb.hint.ShardingHintContext;

/** No stand-in table is sharded: no table asks for a hint. */
public final class ShardingHinter {

    private ShardingHinter() {
    }

    public static boolean isSharding(String table) {
        return false;
    }

    public static ShardingHintContext tryHint(IDataEntityType type, Object[] pks) {
        return null;
    }
}
