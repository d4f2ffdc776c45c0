/*
 * Orders source row ids by entry seq, then by sub-entry seq, and returns the raw difference, so
 * seqs 3 and 5 give -2.
 */
package kd.bos.service.ctbotp.convert.sort;

import java.util.Comparator;

import kd.bos.service.ctbotp.convert.group.CtSourceRowId;

public class CtSourceRowIdComparator implements Comparator<CtSourceRowId>{

	@Override
	public int compare(CtSourceRowId row1, CtSourceRowId row2) {
		int c = row1.getEntrySeq() - row2.getEntrySeq();
		if(c != 0) {
			return c;
		}
		return row1.getSubEntrySeq() - row2.getSubEntrySeq();
	}

}
