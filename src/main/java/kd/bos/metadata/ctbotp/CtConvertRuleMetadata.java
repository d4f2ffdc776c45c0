package kd.bos.metadata.ctbotp;

import kd.bos.entity.ctbotp.CtConvertRuleElement;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A stored convert rule: its id, development type ("2" = extension of another rule) and content.
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class CtConvertRuleMetadata {
    private String id;
    private String devType = CtRuleTreeNode.DEV_TYPE_DEFAULT;
    private CtConvertRuleElement ruleElement;
}
