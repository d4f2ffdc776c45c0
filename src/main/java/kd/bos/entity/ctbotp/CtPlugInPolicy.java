/*
 * Carries the rule's plugins in a list that starts empty rather than null.
 */
package kd.bos.entity.ctbotp;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.botp.CRPlugin;
import lombok.Data;

/**
 * Plugins of a rule.
 */
@Data
public class CtPlugInPolicy {
    private List<CRPlugin> plugins = new ArrayList<>();
}
