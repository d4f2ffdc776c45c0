/*
 * Holds the target tenant's answer to a save: flags, a message, the per-bill report, the target
 * bill number by id, and the link rows.
 */
package kd.bos.entity.ctbotp.runtime;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.ctbotp.link.CtBillLk;
import lombok.Getter;
import lombok.Setter;

/**
 * Result of a save on the target tenant; travels back to the source as JSON.
 */
@Getter
@Setter
public class CtSaveOperationResult {
    private boolean success;
    private boolean exception;
    private String message;
    /**
     * Starts as an empty report, so a result read back without one still has its collections to
     * add to.
     */
    private CtReportManager reporter = new CtReportManager();
    private Map<Long, String> tBillNoMap = new LinkedHashMap<>();
    private List<CtBillLk> ctBillLks = new ArrayList<>();

    /**
     * Takes a boxed Boolean so that a null or missing flag becomes false instead of failing on
     * unboxing.
     */
    public void setException(Boolean exception) {
        this.exception = Boolean.TRUE.equals(exception);
    }

    public Map<Long, String> gettBillNoMap() {
        return tBillNoMap;
    }

    public void settBillNoMap(Map<Long, String> tBillNoMap) {
        this.tBillNoMap = tBillNoMap;
    }
}
