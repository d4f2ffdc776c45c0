/*
 * Caches write-back rule versions per account in one map shared by every thread, loading each one
 * from the meta service the first time it is asked for.
 */
package kd.bos.entity.ctbotp.runtime;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;
import kd.bos.servicehelper.CtWriteBackMetaServiceHelper;

/**
 * Write-back rule versions by version id. A version never changes, so it is kept once read.
 */
public class CtWriteBackRuleCache {
    private static final Map<String, CtWriteBackRuleElement> VERSIONS = new ConcurrentHashMap<>();

    private CtWriteBackRuleCache() {
    }

    public static CtWriteBackRuleElement loadRuleVer(long verId) {
        // The key holds both the current account id and the version id, so account "a" and version
        // 7 give "a#7", and two accounts never share an entry.
        String key = RequestContext.get().getAccountId() + "#" + verId;
        CtWriteBackRuleElement rule = VERSIONS.get(key);
        // A version the helper cannot find is not stored, so each later call asks the helper
        // again.
        if (rule == null) {
            rule = CtWriteBackMetaServiceHelper.loadWriteBackRuleVersion(verId);
            if (rule != null) {
                VERSIONS.put(key, rule);
            }
        }
        return rule;
    }
}
