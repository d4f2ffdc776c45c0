package kd.bos.ctbotp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.entity.ctbotp.runtime.CtBFRow;
import kd.bos.entity.ctbotp.runtime.CtBFRowId;
import kd.bos.entity.ctbotp.runtime.CtBFRowLinkDownNode;
import kd.bos.entity.ctbotp.runtime.CtBFRowLinkUpNode;

/**
 * Turns business-flow rows (source row to target row) into link trees: upstream trees, where a node
 * holds the rows it was made from, and downstream trees, where a node holds the rows made from it.
 * The rows of one call share their nodes, so a row reached by two paths is one node.
 */
public class CtBFLinkTreeBuilder {

    /**
     * Upstream tree of each given bill, keyed by bill id.
     */
    public Map<Long, CtBFRowLinkUpNode> buildBillLinkUpNodes(String tenantCode, String accountId, String entityNumber,
                                                            Long[] billIds, List<CtBFRow> rows) {
        Map<CtBFRowId, CtBFRowLinkUpNode> nodes = upNodes(rows);
        Long mainTableId = tableId(entityNumber, entityNumber);
        Map<Long, CtBFRowLinkUpNode> result = new LinkedHashMap<>();
        for (Long billId : billIds) {
            CtBFRowId rowId = CtBFRowReader.rowId(tenantCode, accountId, entityNumber, mainTableId, billId, entityNumber,
                    mainTableId, billId);
            CtBFRowLinkUpNode root = findBillNode(nodes, tenantCode, accountId, entityNumber, billId);
            result.put(billId, root == null ? new CtBFRowLinkUpNode(rowId) : root);
        }
        return result;
    }

    /**
     * Downstream tree of each given bill, keyed by bill id.
     */
    public Map<Long, CtBFRowLinkDownNode> buildBillLinkDownNodes(String tenantCode, String accountId, String entityNumber,
                                                                Long[] billIds, List<CtBFRow> rows) {
        Map<CtBFRowId, CtBFRowLinkDownNode> nodes = downNodes(rows);
        Long mainTableId = tableId(entityNumber, entityNumber);
        Map<Long, CtBFRowLinkDownNode> result = new LinkedHashMap<>();
        for (Long billId : billIds) {
            CtBFRowId rowId = CtBFRowReader.rowId(tenantCode, accountId, entityNumber, mainTableId, billId, entityNumber,
                    mainTableId, billId);
            CtBFRowLinkDownNode root = findBillNode(nodes, tenantCode, accountId, entityNumber, billId);
            result.put(billId, root == null ? new CtBFRowLinkDownNode(rowId) : root);
        }
        return result;
    }

    /**
     * Upstream trees of the given entry rows of one entry table, for the rows that have a source.
     */
    public List<CtBFRowLinkUpNode> buildLinkUpNodes(String tenantCode, String accountId, List<CtBFRow> rows, Long tableId,
                                                   Long[] entryIds) {
        Set<Long> wanted = new HashSet<>(Arrays.asList(entryIds));
        List<CtBFRowLinkUpNode> result = new ArrayList<>();
        for (Map.Entry<CtBFRowId, CtBFRowLinkUpNode> node : upNodes(rows).entrySet()) {
            CtBFRowId rowId = node.getKey();
            if (tableId != null && tableId.equals(rowId.getTableId()) && wanted.contains(rowId.getEntryId())
                    && !node.getValue().getSNodes().isEmpty()) {
                result.add(node.getValue());
            }
        }
        return result;
    }

    /**
     * Downstream trees of the given entry rows of one entry, for the rows that have a target.
     */
    public List<CtBFRowLinkDownNode> buildLinkDownNodes(String tenantCode, String accountId, String mainEntityKey,
                                                       String entryKey, Long[] entryIds, List<CtBFRow> rows) {
        Set<Long> wanted = new HashSet<>(Arrays.asList(entryIds));
        List<CtBFRowLinkDownNode> result = new ArrayList<>();
        for (Map.Entry<CtBFRowId, CtBFRowLinkDownNode> node : downNodes(rows).entrySet()) {
            CtBFRowId rowId = node.getKey();
            boolean sameEntry = entryKey.equals(rowId.getEntityKey()) && mainEntityKey.equals(rowId.getMainEntityKey());
            if (sameEntry && wanted.contains(rowId.getEntryId()) && !node.getValue().getTNodes().isEmpty()) {
                result.add(node.getValue());
            }
        }
        return result;
    }

    private static Map<CtBFRowId, CtBFRowLinkUpNode> upNodes(List<CtBFRow> rows) {
        Map<CtBFRowId, CtBFRowLinkUpNode> nodes = new HashMap<>();
        if (rows == null) {
            return nodes;
        }
        for (CtBFRow row : rows) {
            CtBFRowLinkUpNode node = nodes.computeIfAbsent(row.getId(), CtBFRowLinkUpNode::new);
            CtBFRowLinkUpNode sNode = nodes.computeIfAbsent(row.getSId(), CtBFRowLinkUpNode::new);
            node.getSNodes().putIfAbsent(row.getSId(), sNode);
        }
        return nodes;
    }

    private static Map<CtBFRowId, CtBFRowLinkDownNode> downNodes(List<CtBFRow> rows) {
        Map<CtBFRowId, CtBFRowLinkDownNode> nodes = new HashMap<>();
        if (rows == null) {
            return nodes;
        }
        for (CtBFRow row : rows) {
            CtBFRowLinkDownNode sNode = nodes.computeIfAbsent(row.getSId(), CtBFRowLinkDownNode::new);
            CtBFRowLinkDownNode node = nodes.computeIfAbsent(row.getId(), CtBFRowLinkDownNode::new);
            sNode.getTNodes().putIfAbsent(row.getId(), node);
        }
        return nodes;
    }

    /**
     * The node of a bill's head row. Bills are matched by tenant, account, entity and bill id, since
     * the table id of a bill held by another tenant is that tenant's.
     */
    private static <N> N findBillNode(Map<CtBFRowId, N> nodes, String tenantCode, String accountId, String entityNumber,
                                      Long billId) {
        for (Map.Entry<CtBFRowId, N> node : nodes.entrySet()) {
            CtBFRowId rowId = node.getKey();
            if (billId.equals(rowId.getBillId()) && billId.equals(rowId.getEntryId())
                    && entityNumber.equals(rowId.getMainEntityKey()) && Objects.equals(tenantCode, rowId.getTenantId())
                    && Objects.equals(accountId, rowId.getAccountId())) {
                return node.getValue();
            }
        }
        return null;
    }

    private static Long tableId(String entityNumber, String entityKey) {
        TableDefine tableDefine = EntityMetadataCache.loadTableDefine(entityNumber, entityKey);
        return tableDefine == null ? null : tableDefine.getTableId();
    }
}
