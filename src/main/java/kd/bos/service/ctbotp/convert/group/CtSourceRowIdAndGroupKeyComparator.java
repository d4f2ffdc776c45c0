/*
 * Orders the pairs by entry sequence, then by sub-entry sequence; bill id and group keys play no
 * part.
 */
package kd.bos.service.ctbotp.convert.group;

import java.util.Comparator;

public class CtSourceRowIdAndGroupKeyComparator implements Comparator<CtSourceRowIdAndGroupKey> {
    public CtSourceRowIdAndGroupKeyComparator() {
    }

    @Override
    public int compare(CtSourceRowIdAndGroupKey row1, CtSourceRowIdAndGroupKey row2) {
        // For example, entry seqs 3 and 5 give -2, so row1 sorts first; equal entry seqs fall
        // through to the sub-entry comparison.
        int c1 = row1.getSourceRowId().getEntrySeq() - row2.getSourceRowId().getEntrySeq();
        if (c1 != 0) {
            return c1;
        } else {
            return row1.getSourceRowId().getSubEntrySeq() - row2.getSourceRowId().getSubEntrySeq();
        }
    }
}
