package kd.bos.entity.ctbotp.runtime;

import java.util.HashMap;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

/**
 * Common input of a cross-tenant conversion: source and target entity, rule and custom parameters.
 */
@Getter
@Setter
public abstract class AbstractCtConvertServiceArgs {
    private String sourceEntityNumber;
    private String targetEntityNumber;
    private String ruleId;
    private String appId;
    private boolean buildConvReport;
    private Map<String, String> customParams = new HashMap<>();
}
