/*
 * Provides a value key over an array of field values for hash maps and sets: two keys are equal
 * when their arrays have the same length and each pair of entries is equal, with null matching
 * only null.
 */
package kd.bos.service.ctbotp.synclog;

import kd.bos.dataentity.utils.StringUtils;

public class CtSyncResultGroupKey
{
  /**
   * Stored without copying, so changing the array after the key is in a map changes its hash.
   */
  private Object[] fldValues;

  public CtSyncResultGroupKey(Object[] fldValues)
  {
    this.fldValues = fldValues;
  }

  public Object[] getFldValues() {
    return this.fldValues;
  }

  public int hashCode()
  {
    // Same scheme as Arrays.hashCode, e.g. {"a"} gives 31*1+97 = 128 and a null entry adds 0.
    int result = 1;
    for (int i = 0; i < this.fldValues.length; ++i) {
      result = 31 * result + ((this.fldValues[i] == null) ? 0 : this.fldValues[i].hashCode());
    }
    return result;
  }

  public boolean equals(Object obj)
  {
    if (!(obj instanceof CtSyncResultGroupKey)) {
      return false;
    }
    CtSyncResultGroupKey other = (CtSyncResultGroupKey)obj;
    if (this.fldValues.length != other.getFldValues().length) {
      return false;
    }

    for (int i = 0; i < this.fldValues.length; ++i) {
      if (!(equalsValue(this.fldValues[i], other.getFldValues()[i]))) {
        return false;
      }
    }
    return true;
  }

  private boolean equalsValue(Object v1, Object v2) {
    if (v1 == null) {
      return (v2 == null);
    }
    return v1.equals(v2);
  }

  public String toString()
  {
    return StringUtils.join(this.fldValues, " ," );
  }
}
