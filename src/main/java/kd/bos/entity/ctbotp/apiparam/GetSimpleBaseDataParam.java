package kd.bos.entity.ctbotp.apiparam;

import lombok.Getter;
import lombok.Setter;

/**
 * Body of buildSimpleBaseData: selected rows as JSON and the action ids
 * (base entity, label, key, field key, field name, optional own entity).
 */
@Getter
@Setter
public class GetSimpleBaseDataParam {

    private String selectedRows;
    private String[] actionIds;
}
