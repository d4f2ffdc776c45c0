package kd.bos.entity.ctbotp.plugin.tracker.args;

import java.util.List;

import kd.bos.entity.BillEntityType;
import lombok.Getter;

/**
 * Before a target bill is loaded for an operation; a plug-in may add the fields it needs to
 * fieldKeys.
 */
@Getter
public class CtPreparePropertysEventArgs {

    private final BillEntityType mainType;
    private final List<String> fieldKeys;

    public CtPreparePropertysEventArgs(BillEntityType mainType, List<String> fieldKeys) {
        this.mainType = mainType;
        this.fieldKeys = fieldKeys;
    }
}
