package kd.bos.ctbotp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ctbotp.runtime.CtBFRow;
import kd.bos.entity.ctbotp.runtime.CtBFRowId;

/**
 * Business-flow rows of bills held in this tenant's cross-tenant link tables.
 */
public class CtBusinessFlowDataService {

    private final CtBFLinkTreeBuilder linkTreeBuilder = new CtBFLinkTreeBuilder();

    public CtBFLinkTreeBuilder getLinkTreeBuilder() {
        return linkTreeBuilder;
    }

    /**
     * Rows from which the given target bills (all their link rows, or those of one entry) were made.
     */
    public List<CtBFRow> loadSourceRowIds(String entityNumber, String entryKey, Long[] billIds) {
        return loadSourceRowIds(entityNumber, entryKey, billIds, null, null);
    }

    /**
     * Rows from which the given target bills and entry rows were made.
     *
     * @param option not used
     */
    public List<CtBFRow> loadSourceRowIds(String entityNumber, String entryKey, Long[] billIds, Long[] entryIds, Object option) {
        if (billIds == null || billIds.length == 0) {
            return new ArrayList<>();
        }
        List<Object> conditions = new ArrayList<>();
        conditions.add("FTBillId");
        conditions.add(Arrays.asList(billIds));
        if (StringUtils.isNotBlank(entryKey)) {
            conditions.add("FTLKEntityKey");
            conditions.add(entryKey);
        }
        if (entryIds != null) {
            conditions.add("FTId");
            conditions.add(Arrays.asList(entryIds));
        }
        return CtBFRowReader.tcRows(entityNumber, conditions.toArray());
    }

    /**
     * Direct downstream bill rows of the given source bills, whatever tenant the targets are in.
     */
    public List<CtBFRow> getTenantDirtBillLkDown(String sTenantCode, String sAccountId, String entityNumber, List<Long> billIds) {
        return CtBFRowReader.billRowsDown(sTenantCode, sAccountId, entityNumber, billIds);
    }

    /**
     * Downstream bill rows within this tenant and account (both ends here); only the direct ones, or
     * every level.
     */
    public List<CtBFRow> loadBillLinkDown(String sTenantCode, String sAccountId, String entityNumber, Long[] billIds,
                                          boolean onlyDirt) {
        return walk(sTenantCode, sAccountId, entityNumber, billIds, onlyDirt, true, true);
    }

    /**
     * Downstream bill rows of the given source bills; only the direct ones, or also those of target
     * bills held in this tenant and account, level after level.
     */
    public List<CtBFRow> loadCtBillLinkDownRows(String sTenantCode, String sAccountId, String entityNumber, Long[] billIds,
                                                boolean onlyDirt) {
        return walk(sTenantCode, sAccountId, entityNumber, billIds, onlyDirt, true, false);
    }

    /**
     * Upstream bill rows of the given target bills; only the direct ones, or also those of source
     * bills held in this tenant and account, level after level.
     */
    public List<CtBFRow> loadCtBillLinkUpRows(String tTenantCode, String tAccountId, String entityNumber, Long[] billIds,
                                              boolean onlyDirt) {
        return walk(tTenantCode, tAccountId, entityNumber, billIds, onlyDirt, false, false);
    }

    /**
     * Direct upstream bill rows of the given target bills.
     */
    public List<CtBFRow> loadCtBillLinkUpDirt(String tTenantCode, String tAccountId, String entityNumber, Long[] billIds) {
        return walk(tTenantCode, tAccountId, entityNumber, billIds, true, false, false);
    }

    private List<CtBFRow> walk(String tenantCode, String accountId, String entityNumber, Long[] billIds, boolean onlyDirt,
                               boolean down, boolean onlyHere) {
        List<CtBFRow> result = new ArrayList<>();
        if (billIds == null || billIds.length == 0) {
            return result;
        }
        Set<String> visited = new HashSet<>();
        Map<String, List<Long>> level = new LinkedHashMap<>();
        level.put(key(tenantCode, accountId, entityNumber), new ArrayList<>(Arrays.asList(billIds)));
        for (Long billId : billIds) {
            visited.add(key(tenantCode, accountId, entityNumber) + '\u0001' + billId);
        }
        while (!level.isEmpty()) {
            Map<String, List<Long>> next = new LinkedHashMap<>();
            for (Map.Entry<String, List<Long>> entry : level.entrySet()) {
                String[] parts = entry.getKey().split("\u0001", -1);
                List<CtBFRow> rows = down ? CtBFRowReader.billRowsDown(parts[0], parts[1], parts[2], entry.getValue())
                        : CtBFRowReader.billRowsUp(parts[0], parts[1], parts[2], entry.getValue());
                for (CtBFRow row : rows) {
                    CtBFRowId far = down ? row.getId() : row.getSId();
                    boolean here = CtBFRowReader.isCurrent(far.getTenantId(), far.getAccountId());
                    if (onlyHere && !here) {
                        continue;
                    }
                    result.add(row);
                    String farKey = key(far.getTenantId(), far.getAccountId(), far.getMainEntityKey());
                    if (!onlyDirt && here && visited.add(farKey + '\u0001' + far.getBillId())) {
                        next.computeIfAbsent(farKey, k -> new ArrayList<>()).add(far.getBillId());
                    }
                }
            }
            level = next;
        }
        return result;
    }

    private static String key(String tenantCode, String accountId, String entityNumber) {
        return tenantCode + '\u0001' + accountId + '\u0001' + entityNumber;
    }
}
