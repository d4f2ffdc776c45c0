/*
 * Controller for the save operation. When the bos_save_appendentryrows option is on, the other
 * entry ids from current data and from snapshots are empty sets and the snapshot sheets are empty,
 * so only sheets built from the saved data are produced. When the option is off, those three
 * methods defer to the base controller. Current sheets and write-back rules come from the base in
 * both cases. Only rules whose write-back type is Save are accepted.
 */
package kd.bos.service.ctbotp.track.opcontroller;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ctbotp.runtime.CtBFRowLinkUpNode;
import kd.bos.entity.ctbotp.runtime.CtWriteBackOpType;
import kd.bos.entity.ctbotp.runtime.CtWriteBackRuleElement;
import kd.bos.service.ctbotp.track.CtLinkItemContext;
import kd.bos.service.ctbotp.track.bizentity.CtAED;
import kd.bos.service.ctbotp.track.bizentity.CtRow;
import kd.bos.service.ctbotp.track.bizentity.CtRowId;
import kd.bos.service.ctbotp.track.bizentity.CtSheets;
import kd.bos.service.ctbotp.track.helper.CtWRuleCompiler;

/**
 * 保存
 */
class CtSaveController extends AbstractCtOpController {
    /**
     * Read again from the tracker context on each call, so setContext must come first; with no
     * option object the result is false, and parseBoolean reads anything but "true" (ignoring
     * case) as false.
     */
    private boolean isAppendEntryRow() {
        boolean appendEntryRow = false;
        if (this.trackerContext.getOption() != null)
            appendEntryRow = Boolean.parseBoolean(this.trackerContext.getOption().
                    getVariableValue("bos_save_appendentryrows", String.valueOf(false)));
        
        return appendEntryRow;
    }

    @Override
    public Set<Long> readOtherEntryIds(CtLinkItemContext linkItemContext, Long[] billIds) {
        // In append mode, existing entry ids are not read from current data.
        if (isAppendEntryRow())
            return new HashSet<>(0);

        return super.readOtherEntryIds(linkItemContext, billIds);
    }

    @Override
    public Set<Long> readSnapshotOtherEntryIds(CtLinkItemContext linkItemContext, Long[] billIds) {
        // The same switch applies to snapshot ids, so both sets stay empty together.
        if (isAppendEntryRow())
            return new HashSet<>(0);

        return super.readSnapshotOtherEntryIds(linkItemContext, billIds);
    }

    @Override
    public CtSheets createSheets(CtLinkItemContext linkItemContext, DynamicObject[] dataEntities) {
        return super.createSheets(linkItemContext, dataEntities);
    }

    @Override
    public CtSheets createSubSheets(CtLinkItemContext linkItemContext, DynamicObject[] dataEntities, Long[] billIds,
            Set<Long> entryIds) {
        return super.createSubSheets(linkItemContext, dataEntities, billIds, entryIds);
    }

    @Override
    public CtSheets createSubSnapshotSheets(CtLinkItemContext linkItemContext, Set<Long> entryIds) {
        // An empty collection with the base's parent and link keys stands in for the snapshot
        // sheets, so no stored snapshot rows are read.
        if (isAppendEntryRow()) {
            return new CtSheets(linkItemContext.getLinkSetItem().getCtParentEntityKey(), 
                    linkItemContext.getLinkSetItem().getCtLinkEntityKey());
        }
        return super.createSubSnapshotSheets(linkItemContext, entryIds);
    }

    @Override
    public void createWRules(CtLinkItemContext linkItemContext, Map<Long, CtWRuleCompiler> currRuleVers,
        Map<CtRowId, CtBFRowLinkUpNode> rowLinkUpNodes, CtAED<CtRow> aedRows) {
        // Unlike draft, delete and cancel, save builds write-back rules through the sheet builder.
        super.createWRules(linkItemContext, currRuleVers, rowLinkUpNodes, aedRows);
    }

    @Override
    public boolean isOpValidRule(CtWriteBackRuleElement rule) {
        // A rule whose op type is Save gives true, and any other type gives false.
        if (rule.getOpType() != CtWriteBackOpType.Save)
            return false;
        
        return true;
    }    
}
