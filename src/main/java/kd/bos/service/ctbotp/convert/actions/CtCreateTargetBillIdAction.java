package kd.bos.service.ctbotp.convert.actions;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.id.ID;
import kd.bos.service.ctbotp.convert.CtConvertContext;
import kd.bos.service.ctbotp.convert.CtConvertResultManager;
import kd.bos.service.ctbotp.convert.group.CtSourceRowsGroup;

/**
 * Gives each target bill (one per bill group) its id. In a cover push, a group whose source bill is
 * already linked to a target bill (the map left by CtFilterCoverBillAction) reuses that target id and
 * is marked as covering it.
 */
public class CtCreateTargetBillIdAction extends AbstractCtConvertAction {

    public CtCreateTargetBillIdAction(CtConvertContext context, CtConvertResultManager resultManager) {
        super(context, resultManager);
    }

    /**
     * There is no progress step of its own for this action.
     */
    @Override
    protected void setProcess() {
    }

    @Override
    protected void doAction() {
        super.doAction();
        List<CtSourceRowsGroup> billGroups = getSourceRowsGroupRoot().getChildGroupList();
        if (billGroups.isEmpty()) {
            return;
        }
        Map<Long, Long> coverIds = resultManager.getSourceTargetIdMap();
        long[] newIds = ID.genLongIds(billGroups.size());
        Set<Long> targetIds = new HashSet<>(billGroups.size());
        int i = 0;
        for (CtSourceRowsGroup billGroup : billGroups) {
            Long coverId = findCoverId(billGroup, coverIds);
            if (coverId != null) {
                billGroup.setTargetBillId(coverId);
                billGroup.setConver(true);
                targetIds.add(coverId);
            } else {
                billGroup.setTargetBillId(newIds[i]);
                targetIds.add(newIds[i]);
            }
            i++;
        }
        ruleResultManager.addTargetBillIds(targetIds);
    }

    /**
     * The target bill already linked to a source bill of the group, or null.
     */
    private static Long findCoverId(CtSourceRowsGroup billGroup, Map<Long, Long> coverIds) {
        if (coverIds == null || coverIds.isEmpty()) {
            return null;
        }
        for (DynamicObject sourceRow : billGroup.getSourceRows()) {
            Long coverId = coverIds.get(sourceRow.getPkValue());
            if (coverId != null) {
                return coverId;
            }
        }
        return null;
    }
}
