package kd.bos.entity.ctbotp.plugin.tracker.args;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.entity.BillEntityType;
import kd.bos.entity.ctbotp.runtime.CtWriteBackRuleElement;
import lombok.Getter;
import lombok.Setter;

/**
 * Before the source bills are read; a plug-in may add fields to read in fieldKeys.
 */
@Getter
public class CtBeforeReadSourceBillEventArgs {

    private final BillEntityType srcMainType;
    private final List<CtWriteBackRuleElement> rules;
    private final List<String> fieldKeys = new ArrayList<>();
    @Setter
    private Set<Long> srcBillIds;

    public CtBeforeReadSourceBillEventArgs(BillEntityType srcMainType, List<CtWriteBackRuleElement> rules) {
        this.srcMainType = srcMainType;
        this.rules = rules;
    }
}
