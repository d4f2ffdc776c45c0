package kd.bos.metadata.ctbotp;

import kd.bos.entity.ctbotp.CtConvertRuleElement;
import lombok.Data;

/**
 * A stored version of a convert rule: its row id (fid), the rule, version ids and content.
 */
@Data
public class CtConvertRuleVer {
    private Long fid;
    private String ruleId;
    private long verId;
    private long extVerId;
    private CtConvertRuleElement ruleElement;
}
