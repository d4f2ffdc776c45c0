package kd.bos.entity.ctbotp.runtime;

import java.util.LinkedHashMap;
import java.util.Map;

import lombok.Getter;

/**
 * A row in the downstream link graph, with the rows made from it.
 */
@Getter
public class CtBFRowLinkDownNode {
    private final CtBFRowId rowId;
    private final Map<CtBFRowId, CtBFRowLinkDownNode> tNodes = new LinkedHashMap<>();

    public CtBFRowLinkDownNode(CtBFRowId rowId) {
        this.rowId = rowId;
    }

    public Map<CtBFRowId, CtBFRowLinkDownNode> getTNodes() {
        return tNodes;
    }
}
