/*
 * Row identifier adding nothing to CtBFRowId; it passes tenant, account, main table, bill, table
 * and entry ids straight through.
 */
package kd.bos.service.ctbotp.track.bizentity;

import kd.bos.entity.ctbotp.runtime.CtBFRowId;

public class CtRowId extends CtBFRowId {

	private static final long serialVersionUID = -2962779829022726640L;

	public CtRowId(String tenantId, String accountId, Long mainTableId, Long billId, Long tableId, Long entryId) {
		super(tenantId, accountId, mainTableId, billId, tableId, entryId);
	}
}
