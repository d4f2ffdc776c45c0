package kd.bos.entity.ctbotp.runtime;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.Getter;

/**
 * A row in the upstream link graph, with the rows it was made from.
 */
@Getter
public class CtBFRowLinkUpNode {
    private final CtBFRowId rowId;
    private final Map<CtBFRowId, CtBFRowLinkUpNode> sNodes = new LinkedHashMap<>();

    public CtBFRowLinkUpNode(CtBFRowId rowId) {
        this.rowId = rowId;
    }

    public Map<CtBFRowId, CtBFRowLinkUpNode> getSNodes() {
        return sNodes;
    }

    /**
     * Walks upstream and returns the nearest nodes whose row belongs to the given main table.
     */
    public List<CtBFRowLinkUpNode> findSourceNodes(Long mainTableId) {
        List<CtBFRowLinkUpNode> found = new ArrayList<>();
        collect(this, mainTableId, found, new HashSet<>());
        return found;
    }

    private static void collect(CtBFRowLinkUpNode node, Long mainTableId, List<CtBFRowLinkUpNode> found,
                                Set<CtBFRowLinkUpNode> visited) {
        for (CtBFRowLinkUpNode sNode : node.sNodes.values()) {
            if (sNode == null || !visited.add(sNode)) {
                continue;
            }
            if (mainTableId != null && mainTableId.equals(sNode.rowId.getMainTableId())) {
                found.add(sNode);
            } else {
                collect(sNode, mainTableId, found, visited);
            }
        }
    }
}
