/*
 * Sort key over an ordered array of field values; all of its behaviour comes from the group-key
 * parent.
 */
package kd.bos.service.ctbotp.convert.sort;

import kd.bos.service.ctbotp.convert.group.CtSourceRowsGroupKey;

public class CtSourceRowSortKey extends CtSourceRowsGroupKey {

	public CtSourceRowSortKey(Object[] fldValues) {
		super(fldValues);
	}
	
}
