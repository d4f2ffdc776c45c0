package kd.bos.entity.ctbotp.plugin.convert.args;

import kd.bos.entity.ctbotp.CtExtendedDataEntitySet;
import lombok.Getter;

/**
 * After the target bills of a push are built, before they are sent to the target tenant.
 */
@Getter
public class CtAfterConvertEventArgs {

    private final CtExtendedDataEntitySet ctExtendedDataEntitySet;

    public CtAfterConvertEventArgs(CtExtendedDataEntitySet ctExtendedDataEntitySet) {
        this.ctExtendedDataEntitySet = ctExtendedDataEntitySet;
    }
}
