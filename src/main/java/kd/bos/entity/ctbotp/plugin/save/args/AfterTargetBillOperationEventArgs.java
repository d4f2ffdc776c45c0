package kd.bos.entity.ctbotp.plugin.save.args;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.entity.ctbotp.link.CtBillLk;
import lombok.Getter;
import lombok.Setter;

/**
 * On the target tenant, after the target bills were saved, submitted and audited: the ids each
 * step succeeded for, the failures by id and the bill links written.
 */
@Getter
@Setter
public class AfterTargetBillOperationEventArgs {

    private Set<Long> saveSuccessIds;
    private Set<Long> submitSuccessIds;
    private Set<Long> auditSuccessIds;
    private Map<Long, String> failIds;
    private List<CtBillLk> ctBillLks;
}
