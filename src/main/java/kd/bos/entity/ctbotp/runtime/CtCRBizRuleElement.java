package kd.bos.entity.ctbotp.runtime;

import lombok.Data;

/**
 * A business rule action of a write-back rule: the class that runs it.
 */
@Data
public class CtCRBizRuleElement {
    /** Class name of a CtCRBizRuleAction subclass. */
    private String runActionClass;
}
