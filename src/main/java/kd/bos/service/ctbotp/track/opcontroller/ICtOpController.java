/*
 * Contract for the per-operation controllers, plus their factory. create picks a controller class
 * from the operation type and records that type on it. The caller must then call setContext before
 * the read, sheet and rule methods, because the abstract base relies on it for its database
 * service and builders. Each implementation decides which entry ids to read, which sheets to build
 * and which write-back rules it accepts.
 */
package kd.bos.service.ctbotp.track.opcontroller;

import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ctbotp.runtime.CtBFRowLinkUpNode;
import kd.bos.entity.ctbotp.runtime.CtWriteBackRuleElement;
import kd.bos.service.botp.track.BFTrackerOpType;
import kd.bos.service.ctbotp.track.CtBFTrackerContext;
import kd.bos.service.ctbotp.track.CtLinkItemContext;
import kd.bos.service.ctbotp.track.bizentity.CtAED;
import kd.bos.service.ctbotp.track.bizentity.CtRow;
import kd.bos.service.ctbotp.track.bizentity.CtRowId;
import kd.bos.service.ctbotp.track.bizentity.CtSheets;
import kd.bos.service.ctbotp.track.bizentity.CtWRule;
import kd.bos.service.ctbotp.track.helper.CtBFTrackerDbService;
import kd.bos.service.ctbotp.track.helper.CtWRuleCompiler;

public interface ICtOpController {
    /**
     * Implementations that do not override this report Save and ignore setOpType; the abstract
     * base in this package overrides both, so the setOpType call in create takes effect for every
     * controller it returns.
     */
    default BFTrackerOpType getOpType() {
        return BFTrackerOpType.Save;
    }

    default void setOpType(BFTrackerOpType opType) {
    }

    void setContext(CtBFTrackerContext trackerContext, CtBFTrackerDbService dbService);

    Set<Long> readOtherEntryIds(CtLinkItemContext linkItemContext, Long[] billIds);

    Set<Long> readSnapshotOtherEntryIds(CtLinkItemContext linkItemContext, Long[] billIds);

    CtSheets createSheets(CtLinkItemContext linkItemContext, DynamicObject[] dataEntities);

    CtSheets createSubSheets(CtLinkItemContext linkItemContext, DynamicObject[] dataEntities, Long[] billIds,
        Set<Long> entryIds);

    CtSheets createSubSnapshotSheets(CtLinkItemContext linkItemContext, Set<Long> entryIds);

    void createWRules(CtLinkItemContext linkItemContext, Map<Long, CtWRuleCompiler> currRuleVers,
        Map<CtRowId, CtBFRowLinkUpNode> rowLinkUpNodes, CtAED<CtRow> aedRows);

    boolean isOpValidRule(CtWriteBackRuleElement rule);

    /**
     * No controller here overrides checkCanWriteBack or calcRealAmount, and the base bodies are
     * empty, so these calls have no effect.
     */
    void checkCanWriteBack(CtWRule wrule);

    void calcRealAmount(CtWRule wrule);

    static ICtOpController create(BFTrackerOpType opType) {
        ICtOpController op = null;

        // A null opType makes this switch throw NullPointerException.
        switch (opType) {
            case Draft:
                op = new CtDraftController();
                break;
            case Save:
                op = new CtSaveController();
                break;
            case Audit:
                op = new CtAuditController();
                break;
            case UnAudit:
                op = new CtUnAuditController();
                break;
            case Delete:
                op = new CtDeleteController();
                break;
            case Cancel:
                op = new CtCancelController();
                break;
            // Any other operation type falls back to the draft controller, which reads no entry
            // ids and rejects every rule.
            default:
                op = new CtDraftController();
                break;
        }

        // The requested type is stored even in the fallback case, so getOpType reports that type
        // while the controller behaves as draft.
        op.setOpType(opType);
        return op;
    }
}
