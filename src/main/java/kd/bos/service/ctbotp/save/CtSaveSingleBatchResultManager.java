/*
 * Holds the outcome of one save batch: the target entity set, a flag telling later steps to stop,
 * any caught exception, and the IDs that succeeded or failed. Success IDs and failures are
 * collected in place, so callers that fetch the set or map through the getters see entries added
 * afterwards.
 */
package kd.bos.service.ctbotp.save;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.entity.ExtendedDataEntitySet;

public class CtSaveSingleBatchResultManager {

    private ExtendedDataEntitySet targetExtendedDataEntities;
    private boolean skipNextAction = false;
    private Throwable exception;
    /**
     * A set, so an ID added more than once is counted only once.
     */
    private Set<Object> successIds = new HashSet<>(0);
    /**
     * Maps each failed bill ID to its error message.
     */
    private Map<Object, String> failIds = new HashMap<>(0);

    public ExtendedDataEntitySet getTargetExtendedDataEntities() {
        return targetExtendedDataEntities;
    }

    public void setTargetExtendedDataEntities(ExtendedDataEntitySet targetExtendedDataEntities) {
        this.targetExtendedDataEntities = targetExtendedDataEntities;
    }

    public boolean isSkipNextAction() {
        return skipNextAction;
    }

    public void setSkipNextAction(boolean skipNextAction) {
        this.skipNextAction = skipNextAction;
    }

    public Throwable getException() {
        return exception;
    }

    public void setException(Throwable exception) {
        this.exception = exception;
    }

    public Set<Object> getSuccessIds() {
        return successIds;
    }

    /**
     * Adds every ID in the collection to the shared success set. IDs already present are not
     * duplicated.
     */
    public void addSuccessIds(Collection<Object> billIds) {
          successIds.addAll(billIds);
    }

    public Map<Object, String> getFailIds() {
        return failIds;
    }

    /**
     * Records the failure for one bill. A second call with the same ID replaces the earlier
     * message.
     */
    public void addFailId(Object billId, String errMessage) {
       failIds.put(billId, errMessage);
    }
}
