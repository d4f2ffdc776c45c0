/*
 * Orders list selections by ascending page index, then by ascending row key on the same page. Rows
 * equal in both compare as 0.
 */
package kd.bos.service.ctbotp.convert.sort;

import java.util.Comparator;

import kd.bos.entity.datamodel.ListSelectedRow;

public class CtListSelectedRowComparator implements Comparator<ListSelectedRow> {
	@Override
	public int compare(ListSelectedRow a, ListSelectedRow b) {
		if (a.getPageIndex() < b.getPageIndex()) {
			return -1;
		}

		if (a.getPageIndex() > b.getPageIndex()) {
			return 1;
		}

		if (a.getRowKey() < b.getRowKey()) {
			return -1;
		}

		if (a.getRowKey() > b.getRowKey()) {
			return 1;
		}
		return 0;

	}
}
