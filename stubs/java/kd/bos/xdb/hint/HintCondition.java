// Stand-in for the platform class of the same name (the host is not part of this module).
package kd.bos.xdb.hint;

import java.util.Set;

import kd.bos.xdb.sharding.sql.FilterType;

/** A sharding hint on one column; the stand-in's tables are not sharded, so it is only kept. */
public class HintCondition {

    private final String field;
    private final Object filterType;
    private final Set<Long> values;

    public HintCondition(String field, FilterType filterType, Set<Long> values) {
        this.field = field;
        this.filterType = filterType;
        this.values = values;
    }

    public String getField() {
        return field;
    }

    public Object getFilterType() {
        return filterType;
    }

    public Set<Long> getValues() {
        return values;
    }
}
