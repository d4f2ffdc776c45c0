/*
 * Extends TCCAdapterService with the three try-confirm-cancel hooks: Try and cancel do nothing,
 * and confirm returns a null response.
 */
package kd.bos.service.ctbotp.tccservice;

import kd.bos.kdtx.common.invoke.DtxResponse;
import kd.bos.kdtx.sdk.api.TCCAdapterService;

public class CtBotpLinkTCCService extends TCCAdapterService{

	@Override
	public void Try(Object param) throws Exception {
	}

	@Override
	public DtxResponse confirm(Object param, Object lastReturn) throws Exception {
		return null;
	}

	@Override
	public void cancel(Object paramData) throws Exception {
	}

}
