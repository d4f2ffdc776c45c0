/*
 * Controller for the delete operation. Current data is never read: other entry ids come back as an
 * empty set, and both current-sheet methods return empty CtSheets. Snapshot ids and snapshot
 * sheets still come from the base controller, so the bill is represented only by its stored
 * snapshot rows.
 */
package kd.bos.service.ctbotp.track.opcontroller;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ctbotp.runtime.CtBFRowLinkUpNode;
import kd.bos.entity.ctbotp.runtime.CtWriteBackRuleElement;
import kd.bos.service.ctbotp.track.CtLinkItemContext;
import kd.bos.service.ctbotp.track.bizentity.CtAED;
import kd.bos.service.ctbotp.track.bizentity.CtRow;
import kd.bos.service.ctbotp.track.bizentity.CtRowId;
import kd.bos.service.ctbotp.track.bizentity.CtSheets;
import kd.bos.service.ctbotp.track.helper.CtWRuleCompiler;

/**
 * 删除
 */
class CtDeleteController  extends AbstractCtOpController {
    @Override
    public Set<Long> readOtherEntryIds(CtLinkItemContext linkItemContext, Long[] billIds) {
        // A new empty set is returned, so no entry query runs for the link item.
        return new HashSet<>(0); //不查询分录
    }

    @Override
    public Set<Long> readSnapshotOtherEntryIds(CtLinkItemContext linkItemContext, Long[] billIds) {
        return super.readSnapshotOtherEntryIds(linkItemContext, billIds);
    }

    @Override
    public CtSheets createSheets(CtLinkItemContext linkItemContext, DynamicObject[] dataEntities) {
        // Returns an empty collection carrying the same parent and link keys the base uses, so
        // callers get a usable empty result instead of null; dataEntities is not examined.
        return new CtSheets(linkItemContext.getLinkSetItem().getCtParentEntityKey(), 
                linkItemContext.getLinkSetItem().getCtLinkEntityKey());
    }

    @Override
    public CtSheets createSubSheets(CtLinkItemContext linkItemContext, DynamicObject[] dataEntities, Long[] billIds,
            Set<Long> entryIds) {
        // billIds and entryIds are ignored as well, so no entry rows are read.
        return new CtSheets(linkItemContext.getLinkSetItem().getCtParentEntityKey(), 
                linkItemContext.getLinkSetItem().getCtLinkEntityKey());
    }

    @Override
    public CtSheets createSubSnapshotSheets(CtLinkItemContext linkItemContext, Set<Long> entryIds) {
        return super.createSubSnapshotSheets(linkItemContext, entryIds);
    }

    /**
     * No write-back rules are built for delete.
     */
    @Override
    public void createWRules(CtLinkItemContext linkItemContext, Map<Long, CtWRuleCompiler> currRuleVers,
        Map<CtRowId, CtBFRowLinkUpNode> rowLinkUpNodes, CtAED<CtRow> aedRows) {
    }

    @Override
    public boolean isOpValidRule(CtWriteBackRuleElement rule) {
        return false;
    }    
}
