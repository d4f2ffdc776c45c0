package kd.bos.entity.ctbotp.plugin.save;

import kd.bos.entity.ctbotp.plugin.save.args.AfterBatchSetBaseDataEventArg;
import kd.bos.entity.ctbotp.plugin.save.args.AfterTargetBillOperationEventArgs;
import kd.bos.entity.ctbotp.plugin.save.args.BeforeFieldMappingEventArgs;
import kd.bos.entity.ctbotp.plugin.save.args.BeforeSaveEventArgs;

/**
 * A plug-in of a convert rule, run on the target tenant while the target bills are built and
 * saved. The rule names it by class; the class needs a public no-argument constructor.
 */
public interface ICtSavePlugIn {

    default void beforeFieldMapping(BeforeFieldMappingEventArgs e) {
    }

    default void afterBatchSetBaseData(AfterBatchSetBaseDataEventArg e) {
    }

    default void beforeSave(BeforeSaveEventArgs e) {
    }

    default void afterTargetBillOperation(AfterTargetBillOperationEventArgs e) {
    }
}
