/*
 * Turns a convert rule's plug-in list into live instances once, in the constructor, then forwards
 * each save-side event to every instance in list order. A null list gives an empty proxy whose
 * fire methods do nothing. Disabled entries, blank class names and classes that are not
 * ICtSavePlugIn are skipped.
 */
package kd.bos.entity.ctbotp.plugin.save;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.botp.CRPlugin;
import kd.bos.entity.ctbotp.plugin.save.args.AfterBatchSetBaseDataEventArg;
import kd.bos.entity.ctbotp.plugin.save.args.AfterTargetBillOperationEventArgs;
import kd.bos.entity.ctbotp.plugin.save.args.BeforeFieldMappingEventArgs;
import kd.bos.entity.ctbotp.plugin.save.args.BeforeSaveEventArgs;

/**
 * Creates the enabled plug-ins of a convert rule that are save plug-ins, in the given order, and
 * passes each event to all of them.
 */
public class CtSavePlugInProxy {

    /**
     * Final and filled only by the constructor, so the set of plug-ins stays fixed for the proxy's
     * life.
     */
    private final List<ICtSavePlugIn> plugIns = new ArrayList<>();

    public CtSavePlugInProxy(List<CRPlugin> plugins) {
        if (plugins == null) {
            return;
        }
        for (CRPlugin plugin : plugins) {
            if (plugin.isEnabled() && StringUtils.isNotBlank(plugin.getClassName())) {
                // The object is created before the type check, so a class that is not a save
                // plug-in is still constructed and then discarded.
                Object plugIn = TypesContainer.createInstance(plugin.getClassName());
                if (plugIn instanceof ICtSavePlugIn) {
                    plugIns.add((ICtSavePlugIn) plugIn);
                }
            }
        }
    }

    /**
     * Every plug-in receives the same args object, so a later one sees any changes an earlier one
     * made to its lists; the first exception ends the loop.
     */
    public void firebeBoreFieldMapping(BeforeFieldMappingEventArgs e) {
        for (ICtSavePlugIn plugIn : plugIns) {
            plugIn.beforeFieldMapping(e);
        }
    }

    public void fireAfterBatchSetBaseData(AfterBatchSetBaseDataEventArg e) {
        for (ICtSavePlugIn plugIn : plugIns) {
            plugIn.afterBatchSetBaseData(e);
        }
    }

    /**
     * Runs before the save itself, so changes plug-ins make to the listed objects are what gets
     * saved.
     */
    public void fireBeforeSave(BeforeSaveEventArgs e) {
        for (ICtSavePlugIn plugIn : plugIns) {
            plugIn.beforeSave(e);
        }
    }

    public void fireAfterTargetBillOperation(AfterTargetBillOperationEventArgs e) {
        for (ICtSavePlugIn plugIn : plugIns) {
            plugIn.afterTargetBillOperation(e);
        }
    }
}
