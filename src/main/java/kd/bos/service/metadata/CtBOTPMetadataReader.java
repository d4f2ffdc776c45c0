package kd.bos.service.metadata;

import org.apache.commons.lang3.StringUtils;

import kd.bos.metadata.ctbotp.CtConvertRuleVer;
import kd.bos.servicehelper.CtConvertMetaServiceHelper;

/**
 * Reads stored convert rule versions.
 */
public class CtBOTPMetadataReader {
    private CtBOTPMetadataReader() {
    }

    /**
     * The version of a rule with these version ids (given as text; null or "null" = not given).
     * Without a matching version the rule's latest version; an empty version (no fid) when the
     * rule has none.
     */
    public static CtConvertRuleVer loadCtConvertRuleByVerId(Object ruleId, Object verId, Object extVerId) {
        Long ver = toLong(verId);
        Long extVer = toLong(extVerId);
        CtConvertRuleVer found = CtConvertMetaServiceHelper.loadRuleVer(ruleId, ver, extVer);
        if (found == null && (ver != null || extVer != null)) {
            found = CtConvertMetaServiceHelper.loadRuleVer(ruleId, null, null);
        }
        return found == null ? new CtConvertRuleVer() : found;
    }

    private static Long toLong(Object value) {
        String text = value == null ? null : String.valueOf(value);
        return StringUtils.isNumeric(text) ? Long.valueOf(text) : null;
    }
}
