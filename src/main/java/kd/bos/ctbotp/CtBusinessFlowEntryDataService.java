package kd.bos.ctbotp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ctbotp.link.CtEntryLkDownQueryArgs;
import kd.bos.entity.ctbotp.link.CtEntryLkUpQueryArgs;
import kd.bos.entity.ctbotp.runtime.CtBFRow;

/**
 * Entry-level business-flow rows held in the tracker (TC) tables of this tenant's target bills.
 */
public class CtBusinessFlowEntryDataService {

    /**
     * Rows made in this tenant from the given source entry rows. The target entities are those the
     * source bills are linked to here.
     */
    public List<CtBFRow> loadCtEntryLinkDownRows(CtEntryLkDownQueryArgs args) {
        List<CtBFRow> rows = new ArrayList<>();
        if (args.getsBillIds() == null || args.getsBillIds().isEmpty()) {
            return rows;
        }
        Set<String> tEntityKeys = new LinkedHashSet<>();
        for (CtBFRow billRow : CtBFRowReader.billRowsDown(args.getsTenantCode(), args.getsAccountId(),
                args.getsMainEntityKey(), args.getsBillIds())) {
            if (CtBFRowReader.isCurrent(billRow.getId().getTenantId(), billRow.getId().getAccountId())) {
                tEntityKeys.add(billRow.getId().getMainEntityKey());
            }
        }
        for (String tEntityKey : tEntityKeys) {
            List<Object> conditions = new ArrayList<>(Arrays.asList("FSTenantCode", args.getsTenantCode(),
                    "FSAccountId", args.getsAccountId(), "FSEntityKey", args.getsMainEntityKey(),
                    "FSBillId", args.getsBillIds()));
            if (StringUtils.isNotBlank(args.getsEntryKey())) {
                conditions.add("FSLKEntityKey");
                conditions.add(args.getsEntryKey());
            }
            if (args.getsEntryIds() != null) {
                conditions.add("FSId");
                conditions.add(args.getsEntryIds());
            }
            rows.addAll(CtBFRowReader.tcRows(tEntityKey, conditions.toArray()));
        }
        return rows;
    }

    /**
     * Direct downstream rows of the given source entry rows held in this tenant.
     */
    public List<CtBFRow> getTenantDirtEntryLkDown(CtEntryLkDownQueryArgs args) {
        return loadCtEntryLinkDownRows(args);
    }

    /**
     * Rows from which the given target entry rows of this tenant were made.
     */
    public List<CtBFRow> loadCtEntryLinkUpRows(CtEntryLkUpQueryArgs args) {
        return upRows(args.gettMainEntityKey(), args.gettEntryKey(), args.gettBillIds(), args.gettEntryIds());
    }

    /**
     * Direct upstream rows of the given target entry rows of this tenant.
     */
    public List<CtBFRow> loadCtEntryLinkUpDirt(CtEntryLkUpQueryArgs args) {
        return loadCtEntryLinkUpRows(args);
    }

    /**
     * Rows from which the given entry rows of a bill of this tenant were made.
     *
     * @param option not used
     */
    public List<CtBFRow> loadLinkRowUpNodes(String mainEntityKey, String entryKey, Long[] billIds, Long[] entryIds,
                                            OperateOption option) {
        return upRows(mainEntityKey, entryKey, billIds == null ? null : Arrays.asList(billIds),
                entryIds == null ? null : Arrays.asList(entryIds));
    }

    private static List<CtBFRow> upRows(String mainEntityKey, String entryKey, List<Long> billIds, List<Long> entryIds) {
        if (billIds == null || billIds.isEmpty()) {
            return new ArrayList<>();
        }
        List<Object> conditions = new ArrayList<>(Arrays.asList("FTBillId", billIds));
        if (StringUtils.isNotBlank(entryKey)) {
            conditions.add("FTLKEntityKey");
            conditions.add(entryKey);
        }
        if (entryIds != null) {
            conditions.add("FTId");
            conditions.add(entryIds);
        }
        return CtBFRowReader.tcRows(mainEntityKey, conditions.toArray());
    }
}
