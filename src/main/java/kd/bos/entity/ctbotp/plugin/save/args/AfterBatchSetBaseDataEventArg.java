package kd.bos.entity.ctbotp.plugin.save.args;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ctbotp.CtDataEntity;
import lombok.Getter;

/**
 * On the target tenant, after the basedata fields of the target bills are set from the bills
 * received.
 */
@Getter
public class AfterBatchSetBaseDataEventArg {

    private final List<CtDataEntity> ctDataEntities;
    private final List<DynamicObject> dynamicObjects;

    public AfterBatchSetBaseDataEventArg(List<CtDataEntity> ctDataEntities, List<DynamicObject> dynamicObjects) {
        this.ctDataEntities = ctDataEntities;
        this.dynamicObjects = dynamicObjects;
    }
}
