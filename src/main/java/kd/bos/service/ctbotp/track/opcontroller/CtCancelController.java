/*
 * Controller for the cancel operation. It reads entry ids and builds current and snapshot sheets
 * through the base controller, but it builds no write-back rules and rejects every rule.
 */
package kd.bos.service.ctbotp.track.opcontroller;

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
 * 作废
 */
class CtCancelController extends AbstractCtOpController {
    @Override
    public Set<Long> readOtherEntryIds(CtLinkItemContext linkItemContext, Long[] billIds) {
        return super.readOtherEntryIds(linkItemContext, billIds);
    }

    @Override
    public Set<Long> readSnapshotOtherEntryIds(CtLinkItemContext linkItemContext, Long[] billIds) {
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
        return super.createSubSnapshotSheets(linkItemContext, entryIds);
    }

    /**
     * Does nothing, so the rule versions, link-up nodes and added, edited or deleted rows passed
     * in are left unchanged; the base class would hand them to the sheet builder instead.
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
