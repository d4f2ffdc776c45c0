/*
 * Holds the index of one write-back batch and its own copy of that batch's entry ids.
 */
package kd.bos.service.ctbotp.track;

import java.util.HashSet;
import java.util.Set;

public class CtBFTrackerBatchContext
{
  private int batchIndex;
  private Set<Long> entryIds;

  public CtBFTrackerBatchContext(int batchIndex, Set<Long> entryIds)
  {
    this.batchIndex = batchIndex;
    // Null leaves the field untouched here and in the setter; a non-null set is copied, so the
    // caller's later changes don't reach this batch.
    if (entryIds != null)
      this.entryIds = new HashSet<>(entryIds);
  }

  public int getBatchIndex() {
    return this.batchIndex;
  }

  public void setBatchIndex(int batchIndex) {
    this.batchIndex = batchIndex;
  }

  public Set<Long> getEntryIds() {
    return this.entryIds;
  }

  public void setEntryIds(Set<Long> entryIds) {
    if (entryIds != null)
      this.entryIds = new HashSet<>(entryIds);
  }
}
