/*
 * Controller for the audit operation. Every method either returns the base controller's result or,
 * for isOpValidRule, true, so audit behaves like the base controller and takes write-back rules of
 * any operation type.
 */
package kd.bos.service.ctbotp.track.opcontroller;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ctbotp.runtime.CtWriteBackRuleElement;
import kd.bos.service.ctbotp.track.CtLinkItemContext;
import kd.bos.service.ctbotp.track.bizentity.CtSheets;

/**
 * 审核
 */
class CtAuditController extends AbstractCtOpController {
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

    @Override
    public boolean isOpValidRule(CtWriteBackRuleElement rule) {
        // Accepts each rule regardless of its write-back operation type, unlike the save and
        // unaudit controllers, which accept only Save rules.
        return true;
    }    
}
