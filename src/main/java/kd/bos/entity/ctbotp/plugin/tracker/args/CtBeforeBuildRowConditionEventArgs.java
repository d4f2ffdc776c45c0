package kd.bos.entity.ctbotp.plugin.tracker.args;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.orm.query.QFilter;
import lombok.Getter;
import lombok.Setter;

/**
 * Before the row condition of a rule is built: a plug-in may add its own filters (as QFilters or
 * as an expression with its description) and may ask to ignore the rule's own filter.
 */
@Getter
@Setter
public class CtBeforeBuildRowConditionEventArgs {

    private List<ListSelectedRow> selectedRows;
    private boolean ignoreRuleFilterPolicy;
    private List<QFilter> custQFilters = new ArrayList<>();
    private String custFilterExpression;
    private String custFilterDesc;
}
