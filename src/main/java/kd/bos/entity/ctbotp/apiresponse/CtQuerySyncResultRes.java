package kd.bos.entity.ctbotp.apiresponse;

import java.util.List;

import kd.bos.entity.ctbotp.result.CtSyncLogResultItem;
import lombok.Getter;
import lombok.Setter;

/**
 * Answer of querySyncResult: the target tenant's sync log results.
 */
@Getter
@Setter
public class CtQuerySyncResultRes extends CtBotpApiRes {

    private List<CtSyncLogResultItem> ctSyncResultItems;
}
