package kd.bos.entity.ctbotp.result;

import lombok.Getter;
import lombok.Setter;

/**
 * Result of one target sync log, matched on the source side by its unique key.
 */
@Getter
@Setter
public class CtSyncLogResultItem {

    private Long id;
    private String uniqueKey;
    private String status;
    private String desc;
    private Long tbillId;
    private String tbillNo;
}
