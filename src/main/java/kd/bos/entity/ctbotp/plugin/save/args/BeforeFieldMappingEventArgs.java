package kd.bos.entity.ctbotp.plugin.save.args;

import java.util.List;

import kd.bos.entity.ctbotp.CtDataEntity;
import lombok.Getter;

/**
 * On the target tenant, before the bills received are mapped onto target bills.
 */
@Getter
public class BeforeFieldMappingEventArgs {

    private final List<CtDataEntity> ctDataEntities;

    public BeforeFieldMappingEventArgs(List<CtDataEntity> ctDataEntities) {
        this.ctDataEntities = ctDataEntities;
    }
}
