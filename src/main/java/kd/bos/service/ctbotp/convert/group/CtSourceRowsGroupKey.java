/*
 * Key for one grouping level: an array of field values compared element by element, with nulls
 * equal only to nulls, so equal values from different rows lead to the same child group. The array
 * is stored as passed and the hash follows its contents, so changing it after it is used as a map
 * key would break lookups.
 */
package kd.bos.service.ctbotp.convert.group;

import kd.bos.dataentity.utils.StringUtils;

public class CtSourceRowsGroupKey {
    private Object[] fldValues;

    public CtSourceRowsGroupKey(Object[] fldValues) {
        this.fldValues = fldValues;
    }

    public Object[] getFldValues() {
        return fldValues;
    }

    /**
     * For example, the values [null, null] give 31 * 31 = 961.
     */
    public int hashCode() {
        int result = 1;
        for (int i = 0; i < fldValues.length; i++) {
            result = 31 * result + (fldValues[i] == null ? 0 : fldValues[i].hashCode());
        }
        return result;
    }

    public boolean equals(Object obj) {
        if (!(obj instanceof CtSourceRowsGroupKey)) {
            return false;
        } else {
            CtSourceRowsGroupKey other = (CtSourceRowsGroupKey) obj;
            // Arrays of different lengths never match.
            if (fldValues.length != other.getFldValues().length) {
                return false;
            }

            for (int i = 0; i < fldValues.length; i++) {
                if (!equalsValue(fldValues[i], other.getFldValues()[i])) {
                    return false;
                }
            }

            return true;
        }
    }

    private boolean equalsValue(Object v1, Object v2) {
        if (v1 == null) {
            return v2 == null;
        } else {
            return v1.equals(v2);
        }
    }

    /**
     * Values are joined with the separator " ," for display.
     */
    public String toString() {
        return StringUtils.join(fldValues, " ,");
    }
}
