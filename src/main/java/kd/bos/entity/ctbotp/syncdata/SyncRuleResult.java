package kd.bos.entity.ctbotp.syncdata;

import java.util.Set;

import lombok.Getter;
import lombok.Setter;

/**
 * Answer of syncRule: false when no rule was saved, otherwise the saved rule version ids.
 */
@Getter
@Setter
public class SyncRuleResult {

    private boolean success = true;
    private Set<Long> verIds;
}
