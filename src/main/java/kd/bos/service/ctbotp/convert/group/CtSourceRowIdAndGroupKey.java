/*
 * Pairs one source row id with its ordered list of group keys, which is the same shape
 * CtSourceRowsGroup.addSourceRow takes, so the pairs can be sorted before they are grouped.
 */
package kd.bos.service.ctbotp.convert.group;

import java.util.List;

public class CtSourceRowIdAndGroupKey {
    private CtSourceRowId sourceRowId;
    private List<CtSourceRowsGroupKey> groupKeys;

    public CtSourceRowIdAndGroupKey(CtSourceRowId sourceRowId, List<CtSourceRowsGroupKey> groupKeys) {
        this.sourceRowId = sourceRowId;
        this.groupKeys = groupKeys;
    }

    public CtSourceRowId getSourceRowId() {
        return sourceRowId;
    }

    public void setSourceRowId(CtSourceRowId sourceRowId) {
        this.sourceRowId = sourceRowId;
    }

    public List<CtSourceRowsGroupKey> getGroupKeys() {
        return groupKeys;
    }

    public void setGroupKeys(List<CtSourceRowsGroupKey> groupKeys) {
        this.groupKeys = groupKeys;
    }
}
