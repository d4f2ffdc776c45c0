/*
 * Copies a bill link into its API response object, field by field.
 */
package kd.bos.service.ctbotp.utils;

import kd.bos.entity.ctbotp.apiresponse.CtBillLkRes;
import kd.bos.entity.ctbotp.link.CtBillLk;

public class BeanCopyUtils {
	/**
	 * dataentity  bean copy
	 * @param ctBillLk
	 * @return
	 */
	public static CtBillLkRes toCtBillLkRes( CtBillLk ctBillLk){
		// Source and target tenant codes, entity keys, bill ids, account ids, table ids and sync
		// models are copied one-to-one; any other field of the response is left as the new object
		// holds it, and a null input fails at the first getter.
		CtBillLkRes ctBillLkRes = new CtBillLkRes();
		ctBillLkRes.setsTenantCode(ctBillLk.getsTenantCode());
        ctBillLkRes.setsEntityKey(ctBillLk.getsEntityKey());
        ctBillLkRes.setsBillId(ctBillLk.getSBillId());
        ctBillLkRes.settTenantCode(ctBillLk.gettTenantCode());
        ctBillLkRes.settEntityKey(ctBillLk.gettEntityKey());
        ctBillLkRes.settBillId((ctBillLk.getTBillId()));
        ctBillLkRes.setsAccountId(ctBillLk.getsAccountId());
        ctBillLkRes.settAccountId(ctBillLk.gettAccountId());
        ctBillLkRes.setsTableId(ctBillLk.getSTableId());
        ctBillLkRes.settTableId(ctBillLk.getTTableId());
        ctBillLkRes.setsSyncModel(ctBillLk.getsSyncModel());
        ctBillLkRes.settSyncModel(ctBillLk.gettSyncModel());
		return ctBillLkRes;
	}
}
