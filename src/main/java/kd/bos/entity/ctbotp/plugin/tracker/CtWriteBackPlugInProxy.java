/*
 * Builds the write-back plug-ins named by a link set once, in the constructor, then relays each
 * write-back stage to them. setContext gives every plug-in the target type, operation type and
 * link set item, and the caller then fires the stage events. Each fire method walks the list in
 * its original order and passes one shared args object. The proxy keeps no other state, and the
 * order in which stages are fired is left to the caller.
 */
package kd.bos.entity.ctbotp.plugin.tracker;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.CtLinkSetItemElement;
import kd.bos.entity.botp.CRPlugin;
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
 * Creates the enabled write-back plug-ins of a link set, in the given order, and passes each
 * event to all of them.
 */
public class CtWriteBackPlugInProxy {

    /**
     * Final and filled only by the constructor, so the set of plug-ins is fixed for the proxy's
     * life; it stays empty when nothing qualifies.
     */
    private final List<ICtWriteBackPlugIn> plugIns = new ArrayList<>();

    /**
     * A null list leaves the proxy empty. For entries [A enabled, B disabled, C enabled but not an
     * ICtWriteBackPlugIn, D with a blank class name], the list ends as [A].
     */
    public CtWriteBackPlugInProxy(List<CRPlugin> plugins) {
        if (plugins == null) {
            return;
        }
        for (CRPlugin plugin : plugins) {
            // Both checks must pass before a class is loaded, so disabled entries are never
            // instantiated.
            if (plugin.isEnabled() && StringUtils.isNotBlank(plugin.getClassName())) {
                // The instance is built before the type check, so a class of the wrong type is
                // still constructed and then dropped.
                Object plugIn = TypesContainer.createInstance(plugin.getClassName());
                if (plugIn instanceof ICtWriteBackPlugIn) {
                    plugIns.add((ICtWriteBackPlugIn) plugIn);
                }
            }
        }
    }

    /**
     * Nothing in the proxy forces this call before the fire methods; if it is skipped, each
     * plug-in keeps whatever context it already had, or none.
     */
    public void setContext(BillEntityType targetMainType, String opType, CtLinkSetItemElement linkSetItem) {
        for (ICtWriteBackPlugIn plugIn : plugIns) {
            plugIn.setContext(targetMainType, opType, linkSetItem);
        }
    }

    /**
     * Like every fire method here, this stops at the first plug-in that throws, so the plug-ins
     * after it miss the event.
     */
    public void firePreparePropertys(CtPreparePropertysEventArgs e) {
        for (ICtWriteBackPlugIn plugIn : plugIns) {
            plugIn.preparePropertys(e);
        }
    }

    public void fireBeforeTrack(CtBeforeTrackEventArgs e) {
        for (ICtWriteBackPlugIn plugIn : plugIns) {
            plugIn.beforeTrack(e);
        }
    }

    /**
     * All plug-ins share one args object in list order, so a later plug-in sees whatever an
     * earlier one changed in it.
     */
    public void fireBeforeCreateArticulationRow(CtBeforeCreateArticulationRowEventArgs e) {
        for (ICtWriteBackPlugIn plugIn : plugIns) {
            plugIn.beforeCreateArticulationRow(e);
        }
    }

    public void fireBeforeExecWriteBackRule(CtBeforeExecWriteBackRuleEventArgs e) {
        for (ICtWriteBackPlugIn plugIn : plugIns) {
            plugIn.beforeExecWriteBackRule(e);
        }
    }

    public void fireAfterCalcWriteValue(CtAfterCalcWriteValueEventArgs e) {
        for (ICtWriteBackPlugIn plugIn : plugIns) {
            plugIn.afterCalcWriteValue(e);
        }
    }

    public void fireAfterBuildSourceBillIds(CtAfterBuildSourceBillIdsEventArgs e) {
        for (ICtWriteBackPlugIn plugIn : plugIns) {
            plugIn.afterBuildSourceBillIds(e);
        }
    }

    public void fireBeforeReadSourceBill(CtBeforeReadSourceBillEventArgs e) {
        for (ICtWriteBackPlugIn plugIn : plugIns) {
            plugIn.beforeReadSourceBill(e);
        }
    }

    public void fireAfterReadSourceBill(CtAfterReadSourceBillEventArgs e) {
        for (ICtWriteBackPlugIn plugIn : plugIns) {
            plugIn.afterReadSourceBill(e);
        }
    }

    /**
     * The before and after excess-check events are separate calls that the proxy does not pair, so
     * firing only one gives plug-ins half the pair.
     */
    public void fireBeforeExcessCheck(CtBeforeExcessCheckEventArgs e) {
        for (ICtWriteBackPlugIn plugIn : plugIns) {
            plugIn.beforeExcessCheck(e);
        }
    }

    public void fireAfterExcessCheck(CtAfterExcessCheckEventArgs e) {
        for (ICtWriteBackPlugIn plugIn : plugIns) {
            plugIn.afterExcessCheck(e);
        }
    }

    public void fireAfterCommitAmount(CtAfterCommitAmountEventArgs e) {
        for (ICtWriteBackPlugIn plugIn : plugIns) {
            plugIn.afterCommitAmount(e);
        }
    }

    public void fireBeforeCloseRow(CtBeforeCloseRowEventArgs e) {
        for (ICtWriteBackPlugIn plugIn : plugIns) {
            plugIn.beforeCloseRow(e);
        }
    }

    public void fireAfterCloseRow(CtAfterCloseRowEventArgs e) {
        for (ICtWriteBackPlugIn plugIn : plugIns) {
            plugIn.afterCloseRow(e);
        }
    }

    public void fireBeforeSaveTrans(CtBeforeSaveTransEventArgs e) {
        for (ICtWriteBackPlugIn plugIn : plugIns) {
            plugIn.beforeSaveTrans(e);
        }
    }

    public void fireBeforeSaveSourceBill(CtBeforeSaveSourceBillEventArgs e) {
        for (ICtWriteBackPlugIn plugIn : plugIns) {
            plugIn.beforeSaveSourceBill(e);
        }
    }

    public void fireAfterSaveSourceBill(CtAfterSaveSourceBillEventArgs e) {
        for (ICtWriteBackPlugIn plugIn : plugIns) {
            plugIn.afterSaveSourceBill(e);
        }
    }

    /**
     * Forwards the event only; the proxy itself undoes nothing.
     */
    public void fireRollbackSave(CtRollbackSaveEventArgs e) {
        for (ICtWriteBackPlugIn plugIn : plugIns) {
            plugIn.rollbackSave(e);
        }
    }

    /**
     * Does not clear the list, so the same proxy can relay another run afterwards.
     */
    public void fireFinishWriteBack(CtFinishWriteBackEventArgs e) {
        for (ICtWriteBackPlugIn plugIn : plugIns) {
            plugIn.finishWriteBack(e);
        }
    }
}
