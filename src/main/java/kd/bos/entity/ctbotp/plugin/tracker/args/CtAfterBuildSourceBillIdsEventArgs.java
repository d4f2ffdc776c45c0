package kd.bos.entity.ctbotp.plugin.tracker.args;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.entity.BillEntityType;
import kd.bos.entity.ctbotp.runtime.CtWriteBackRuleElement;
import lombok.Getter;

/**
 * After the source bills to write back to are gathered. A plug-in may add more source bills, or
 * source entry rows (bill, entry table and entry id), in entryInfos.
 */
@Getter
public class CtAfterBuildSourceBillIdsEventArgs {

    private final BillEntityType srcMainType;
    private final List<CtWriteBackRuleElement> rules;
    private final Set<Long> billIds;
    private final List<EntryInfo> entryInfos = new ArrayList<>();

    public CtAfterBuildSourceBillIdsEventArgs(BillEntityType srcMainType, List<CtWriteBackRuleElement> rules, Set<Long> billIds) {
        this.srcMainType = srcMainType;
        this.rules = rules;
        this.billIds = billIds;
    }

    /**
     * A source bill, optionally with one of its entry rows.
     */
    @Getter
    public static class EntryInfo {

        private final Long billId;
        private final Long entryTableId;
        private final Long entryId;

        public EntryInfo(Long billId, Long entryTableId, Long entryId) {
            this.billId = billId;
            this.entryTableId = entryTableId;
            this.entryId = entryId;
        }
    }
}
