package kd.bos.entity.ctbotp.plugin.save.args;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import lombok.Getter;

/**
 * On the target tenant, before the target bills are saved.
 */
@Getter
public class BeforeSaveEventArgs {

    private final List<DynamicObject> dynamicObjects;

    public BeforeSaveEventArgs(List<DynamicObject> dynamicObjects) {
        this.dynamicObjects = dynamicObjects;
    }
}
