package kd.bos.entity.ctbotp.apiparam;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * Body of querySyncResult: unique keys of the sync logs whose target results are wanted.
 */
@Getter
@Setter
public class CtQuerySyncResultReq {

    private List<String> uniqueKeys;
}
