// Stand-in for the platform class of the same name (the host is not part of this module).
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

/** The filter rows of a condition, as a user put them in a rule. */
public class FilterCondition {

    private List<SimpleFilterRow> filterRow = new ArrayList<>();

    public List<SimpleFilterRow> getFilterRow() {
        return filterRow;
    }

    public void setFilterRow(List<SimpleFilterRow> filterRow) {
        this.filterRow = filterRow == null ? new ArrayList<>() : filterRow;
    }
}
