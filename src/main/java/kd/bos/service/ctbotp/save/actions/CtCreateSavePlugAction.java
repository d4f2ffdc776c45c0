/*
 * Prepares the save plug-ins defined on the conversion rule and installs a proxy over them in the
 * shared context. Later pipeline steps can then reach the proxy from the context.
 */
package kd.bos.service.ctbotp.save.actions;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import kd.bos.entity.botp.CRPlugin;
import kd.bos.entity.ctbotp.plugin.save.CtSavePlugInProxy;
import kd.bos.service.ctbotp.save.CtSaveContext;
import kd.bos.service.ctbotp.save.CtSaveResultManager;

public class CtCreateSavePlugAction extends AbstractCtSaveAction {

    public CtCreateSavePlugAction(CtSaveContext context, CtSaveResultManager ctSaveResultManager) {
        super(context, ctSaveResultManager);
    }

    @Override
    protected void doAction() {
        super.doAction();
        initializePlugIns();
    }

    /**
     * Copies the rule's plug-in list before sorting, so the rule's own list keeps its order. The
     * copy is sorted by ascending seq, for example seqs 3, 1, 2 give 1, 2, 3. Because List.sort is
     * stable, plug-ins with equal seq keep their defined order.
     */
    private void initializePlugIns(){
        List<CRPlugin> pluginDefines = context.getRule().getCtPlugInPolicy().getPlugins();
        List<CRPlugin> sortPlugins = new ArrayList<>(pluginDefines);
        sortPlugins.sort(new Comparator<CRPlugin>() {
            @Override
            public int compare(CRPlugin o1, CRPlugin o2) {
                return o1.getSeq()-o2.getSeq();
            }
        });
        CtSavePlugInProxy plugProxy = new CtSavePlugInProxy(sortPlugins);
        this.context.setPlugInProxy(plugProxy);
    }
}
