package kd.bos.entity.ctbotp.runtime;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;

/**
 * Outcome of a push or save: succeeded ids, failed ids with their messages, and an overall error.
 * The collections are live: callers add to and remove from them directly.
 */
@Getter
@Setter
public class CtReportManager {
    private Set<Long> successIds = new LinkedHashSet<>();
    private Map<Long, String> failIds = new LinkedHashMap<>();
    private Set<Long> submitSuccessIds = new LinkedHashSet<>();
    private Set<Long> auditSuccessIds = new LinkedHashSet<>();
    private String errorMsg;
    private boolean exception;
    private boolean success;
    private int sBillCounts;

    public void addFailId(Long id, String message) {
        failIds.put(id, message);
    }

    public void addSuccessIds(Collection<Long> ids) {
        successIds.addAll(ids);
    }

    public void addSubmitSuccessIds(Collection<Long> ids) {
        submitSuccessIds.addAll(ids);
    }

    public void addAuditSuccessIds(Collection<Long> ids) {
        auditSuccessIds.addAll(ids);
    }

    public int getsBillCounts() {
        return sBillCounts;
    }

    public void setsBillCounts(int sBillCounts) {
        this.sBillCounts = sBillCounts;
    }
}
