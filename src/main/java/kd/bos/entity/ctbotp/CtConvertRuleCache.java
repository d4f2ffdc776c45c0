package kd.bos.entity.ctbotp;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;
import kd.bos.metadata.ctbotp.CtConvertRuleMetadata;
import kd.bos.metadata.ctbotp.CtConvertRuleVer;
import kd.bos.service.metadata.CtBOTPMetadataReader;
import kd.bos.servicehelper.CtConvertMetaServiceHelper;

/**
 * Convert rules by id (read from storage each time, as the designer may sync them at any moment)
 * and rule versions by version id (kept once read, as a version never changes).
 */
public class CtConvertRuleCache {
    private static final Map<String, CtConvertRuleElement> VERSIONS = new ConcurrentHashMap<>();

    private CtConvertRuleCache() {
    }

    /** The current rule of an id, or null when there is none. */
    public static CtConvertRuleElement loadRule(Object ruleId) {
        CtConvertRuleMetadata meta = CtConvertMetaServiceHelper.loadMeta(ruleId);
        return meta == null ? null : meta.getRuleElement();
    }

    /** The rule as of a version; the current rule when the version is not stored. */
    public static CtConvertRuleElement loadRuleByVerId(Object ruleId, String verId, String extVerId) {
        String key = RequestContext.get().getAccountId() + "#" + ruleId + "#" + verId + "#" + extVerId;
        CtConvertRuleElement rule = VERSIONS.get(key);
        if (rule != null) {
            return rule;
        }
        CtConvertRuleVer ver = CtBOTPMetadataReader.loadCtConvertRuleByVerId(ruleId, verId, extVerId);
        if (ver.getRuleElement() == null) {
            return loadRule(ruleId);
        }
        if (String.valueOf(ver.getVerId()).equals(verId)) {
            VERSIONS.put(key, ver.getRuleElement());
        }
        return ver.getRuleElement();
    }

    /** Records in the rule version's sync record that the version served a data sync here. */
    public static void updateSyncRuleRec(CtConvertRuleElement rule, Long verId) {
        if (rule == null || verId == null) {
            return;
        }
        CtConvertMetaServiceHelper.updateSyncRuleRec(rule.getId(), verId);
    }
}
