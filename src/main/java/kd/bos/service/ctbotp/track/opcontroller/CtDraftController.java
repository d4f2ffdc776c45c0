/*
 * Controller for the draft operation, also used by ICtOpController.create as the fallback. No
 * other entry ids are read, from either current data or snapshots. Current sheets are built by the
 * base controller. Snapshot sheets depend on the bos_save_appendentryrows option. No write-back
 * rules are built and every rule is rejected.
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
 * 暂存
 */
class CtDraftController extends AbstractCtOpController {
    @Override
    public Set<Long> readOtherEntryIds(CtLinkItemContext linkItemContext, Long[] billIds) {
        return new HashSet<>(0); //不读取分录，无论行映射有没有
    }

    @Override
    public Set<Long> readSnapshotOtherEntryIds(CtLinkItemContext linkItemContext, Long[] billIds) {
        // Snapshot entry ids are not read either, so both id sets stay empty for draft.
        return new HashSet<>(0);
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
        // The flag stays false when the context has no option object, and Boolean.parseBoolean
        // reads any value other than "true" (ignoring case) as false.
        boolean isAppendEntryRow = false;
        if (this.trackerContext.getOption() != null)
            isAppendEntryRow = Boolean.parseBoolean(this.trackerContext.getOption().
                    getVariableValue("bos_save_appendentryrows", String.valueOf(false)));
        
        // With appending on, an empty snapshot collection is returned and no stored rows are read;
        // otherwise the base reads snapshot rows for entryIds.
        if (isAppendEntryRow) {
            return new CtSheets(linkItemContext.getLinkSetItem().getCtParentEntityKey(), 
                linkItemContext.getLinkSetItem().getCtLinkEntityKey());
        }

        return super.createSubSnapshotSheets(linkItemContext, entryIds);
    }

    /**
     * No write-back rules are built for draft.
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
