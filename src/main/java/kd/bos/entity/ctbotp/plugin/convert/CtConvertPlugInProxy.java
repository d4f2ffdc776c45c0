package kd.bos.entity.ctbotp.plugin.convert;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.botp.CRPlugin;
import kd.bos.entity.ctbotp.CtConvertRuleElement;
import kd.bos.entity.ctbotp.plugin.convert.args.CtAfterConvertEventArgs;

/**
 * Creates the enabled plug-ins of a convert rule that are convert plug-ins, in the given order,
 * and passes each event to all of them. The same list of plug-ins also serves the target tenant's
 * save (CtSavePlugInProxy).
 */
public class CtConvertPlugInProxy {

    private final List<ICtConvertPlugIn> plugIns = new ArrayList<>();

    public CtConvertPlugInProxy(List<CRPlugin> plugins) {
        if (plugins == null) {
            return;
        }
        for (CRPlugin plugin : plugins) {
            if (plugin.isEnabled() && StringUtils.isNotBlank(plugin.getClassName())) {
                Object plugIn = TypesContainer.createInstance(plugin.getClassName());
                if (plugIn instanceof ICtConvertPlugIn) {
                    plugIns.add((ICtConvertPlugIn) plugIn);
                }
            }
        }
    }

    public List<ICtConvertPlugIn> getPlugIns() {
        return plugIns;
    }

    public void setContext(BillEntityType srcMainType, CtConvertRuleElement rule) {
        for (ICtConvertPlugIn plugIn : plugIns) {
            plugIn.setContext(srcMainType, rule);
        }
    }

    public void fireCtAfterConvert(CtAfterConvertEventArgs e) {
        for (ICtConvertPlugIn plugIn : plugIns) {
            plugIn.afterConvert(e);
        }
    }
}
