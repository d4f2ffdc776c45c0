package kd.bos.service.ctbotp.save;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.entity.ctbotp.plugin.save.ICtSavePlugIn;
import kd.bos.entity.ctbotp.plugin.save.args.AfterTargetBillOperationEventArgs;
import kd.bos.entity.ctbotp.plugin.save.args.BeforeSaveEventArgs;

/** Test save plug-in of the tc2 rules: keeps the saved ids of the after-operation event; fails the save of bill TC2-S-X. */
public class Tc2SavePlugIn implements ICtSavePlugIn {

    public static final Set<Long> AFTER_OP_IDS = ConcurrentHashMap.newKeySet();

    @Override
    public void beforeSave(BeforeSaveEventArgs e) {
        if (e.getDynamicObjects().stream().anyMatch(o -> "TC2-S-X".equals(o.getString("billno")))) {
            throw new IllegalStateException("tc2 plug-in failure");
        }
    }

    @Override
    public void afterTargetBillOperation(AfterTargetBillOperationEventArgs e) {
        AFTER_OP_IDS.addAll(e.getSaveSuccessIds());
    }
}
