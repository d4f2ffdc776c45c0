/*
 * Callback contract for write-back plug-ins: one context setter and eighteen event hooks, each
 * with an empty default body. An implementation overrides only the hooks it needs, and the rest do
 * nothing. CtWriteBackPlugInProxy builds implementations by class name and calls each hook through
 * a matching fire method, one plug-in at a time.
 */
package kd.bos.entity.ctbotp.plugin.tracker;

import kd.bos.entity.BillEntityType;
import kd.bos.entity.CtLinkSetItemElement;
import kd.bos.entity.ctbotp.plugin.tracker.args.CtAfterBuildSourceBillIdsEventArgs;
import kd.bos.entity.ctbotp.plugin.tracker.args.CtAfterCalcWriteValueEventArgs;
import kd.bos.entity.ctbotp.plugin.tracker.args.CtAfterCloseRowEventArgs;
import kd.bos.entity.ctbotp.plugin.tracker.args.CtAfterCommitAmountEventArgs;
import kd.bos.entity.ctbotp.plugin.tracker.args.CtAfterExcessCheckEventArgs;
import kd.bos.entity.ctbotp.plugin.tracker.args.CtAfterReadSourceBillEventArgs;
import kd.bos.entity.ctbotp.plugin.tracker.args.CtAfterSaveSourceBillEventArgs;
import kd.bos.entity.ctbotp.plugin.tracker.args.CtBeforeCloseRowEventArgs;
import kd.bos.entity.ctbotp.plugin.tracker.args.CtBeforeCreateArticulationRowEventArgs;
import kd.bos.entity.ctbotp.plugin.tracker.args.CtBeforeExcessCheckEventArgs;
import kd.bos.entity.ctbotp.plugin.tracker.args.CtBeforeExecWriteBackRuleEventArgs;
import kd.bos.entity.ctbotp.plugin.tracker.args.CtBeforeReadSourceBillEventArgs;
import kd.bos.entity.ctbotp.plugin.tracker.args.CtBeforeSaveSourceBillEventArgs;
import kd.bos.entity.ctbotp.plugin.tracker.args.CtBeforeSaveTransEventArgs;
import kd.bos.entity.ctbotp.plugin.tracker.args.CtBeforeTrackEventArgs;
import kd.bos.entity.ctbotp.plugin.tracker.args.CtFinishWriteBackEventArgs;
import kd.bos.entity.ctbotp.plugin.tracker.args.CtPreparePropertysEventArgs;
import kd.bos.entity.ctbotp.plugin.tracker.args.CtRollbackSaveEventArgs;

/**
 * A plug-in of a link set, run while target bill operations write back to cross-tenant source
 * bills. The link set names it by class; the class needs a public no-argument constructor.
 */
public interface ICtWriteBackPlugIn {

    /**
     * The default ignores the context. A plug-in that needs the target type, opType or link set
     * item must override this and keep them in fields, since the event hooks receive only their
     * args.
     */
    default void setContext(BillEntityType targetMainType, String opType, CtLinkSetItemElement linkSetItem) {
    }

    /**
     * Every hook returns void, so a plug-in affects the run only by changing the args object it is
     * given, which the proxy then hands to the plug-ins after it.
     */
    default void preparePropertys(CtPreparePropertysEventArgs e) {
    }

    default void beforeTrack(CtBeforeTrackEventArgs e) {
    }

    default void beforeCreateArticulationRow(CtBeforeCreateArticulationRowEventArgs e) {
    }

    default void beforeExecWriteBackRule(CtBeforeExecWriteBackRuleEventArgs e) {
    }

    default void afterCalcWriteValue(CtAfterCalcWriteValueEventArgs e) {
    }

    default void afterBuildSourceBillIds(CtAfterBuildSourceBillIdsEventArgs e) {
    }

    default void beforeReadSourceBill(CtBeforeReadSourceBillEventArgs e) {
    }

    default void afterReadSourceBill(CtAfterReadSourceBillEventArgs e) {
    }

    /**
     * A new hook added here needs a default body so existing implementations still compile, and it
     * is only ever called once the proxy has a matching fire method.
     */
    default void beforeExcessCheck(CtBeforeExcessCheckEventArgs e) {
    }

    default void afterExcessCheck(CtAfterExcessCheckEventArgs e) {
    }

    default void afterCommitAmount(CtAfterCommitAmountEventArgs e) {
    }

    default void beforeCloseRow(CtBeforeCloseRowEventArgs e) {
    }

    default void afterCloseRow(CtAfterCloseRowEventArgs e) {
    }

    default void beforeSaveTrans(CtBeforeSaveTransEventArgs e) {
    }

    default void beforeSaveSourceBill(CtBeforeSaveSourceBillEventArgs e) {
    }

    default void afterSaveSourceBill(CtAfterSaveSourceBillEventArgs e) {
    }

    /**
     * Empty by default, so state a plug-in changed in earlier hooks is not restored unless it
     * overrides this.
     */
    default void rollbackSave(CtRollbackSaveEventArgs e) {
    }

    default void finishWriteBack(CtFinishWriteBackEventArgs e) {
    }
}
