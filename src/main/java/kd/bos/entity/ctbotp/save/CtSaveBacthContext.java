package kd.bos.entity.ctbotp.save;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import lombok.Getter;
import lombok.Setter;

/**
 * State of a batch save: source bill to target bill ids of the first and last batch, and the target
 * heads by id.
 */
@Getter
@Setter
public class CtSaveBacthContext {

    private Map<Long, List<Long>> firstMap;
    private Map<Long, List<Long>> lastMap;
    private Map<Object, DynamicObject> headOb;
}
