package kd.bos.entity.ctbotp.plugin.tracker.args;

import kd.bos.dataentity.entity.DynamicObject;
import lombok.Getter;
import lombok.Setter;

/**
 * Before a target bill is tracked; a plug-in may cancel it.
 */
@Getter
@Setter
public class CtBeforeTrackEventArgs {

    private final DynamicObject dataEntity;
    private boolean cancel;

    public CtBeforeTrackEventArgs(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
    }
}
