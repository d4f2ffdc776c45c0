/*
 * Batch convert action that adds nothing beyond the base action's doAction, and whose setProcess
 * leaves the result manager's process enum unchanged.
 */
package kd.bos.service.ctbotp.convert.batchactions;

import kd.bos.service.ctbotp.convert.CtConvertContext;
import kd.bos.service.ctbotp.convert.CtConvertResultManager;
import kd.bos.service.ctbotp.convert.actions.AbstractCtConvertAction;

public class CtBatchMergeResultAction extends AbstractCtConvertAction {

	private static final String BOS_MSERVICE_OPERATION = "bos-mservice-botp";

	public CtBatchMergeResultAction(CtConvertContext context, CtConvertResultManager resultManager) {
		super(context, resultManager);
	}

	@Override
	public void setProcess() {

	}

	@Override
	protected void doAction() {
		super.doAction();
	}
}
