// Stand-in for the platform class of the same name (the host is not part of this module).
package kd.bos.xdb.hint;

/** Sharding hints for the current thread; no stand-in table is sharded, so they change nothing. */
public class ShardingHintContext implements AutoCloseable {

    private final String table;
    private final HintCondition[] conditions;

    public ShardingHintContext(String table, HintCondition[] conditions) {
        this.table = table;
        this.conditions = conditions;
    }

    public static ShardingHintContext createAndSet(String table, HintCondition[] conditions) {
        ShardingHintContext ctx = new ShardingHintContext(table, conditions);
        ctx.set();
        return ctx;
    }

    public void set() {
    }

    @Override
    public void close() {
    }

    public String getTable() {
        return table;
    }

    public HintCondition[] getConditions() {
        return conditions;
    }
}
