package kd.bos.entity.ctbotp.plugin.convert;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.ctbotp.CtConvertRuleElement;
import kd.bos.entity.ctbotp.plugin.convert.args.CtAfterConvertEventArgs;

/**
 * A plug-in of a convert rule, run on the source tenant while bills are pushed. The rule names it
 * by class; the class needs a public no-argument constructor.
 */
public interface ICtConvertPlugIn {

    default void setContext(BillEntityType srcMainType, CtConvertRuleElement rule) {
    }

    default void setOption(OperateOption option) {
    }

    default void afterConvert(CtAfterConvertEventArgs e) {
    }
}
