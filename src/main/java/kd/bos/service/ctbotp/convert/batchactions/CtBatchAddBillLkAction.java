package kd.bos.service.ctbotp.convert.batchactions;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.ctbotp.convert.CtConvertContext;
import kd.bos.service.ctbotp.convert.CtConvertResultManager;
import kd.bos.service.ctbotp.convert.actions.AbstractCtConvertAction;

/**
 * 批量补写单据关联关系
 */
public class CtBatchAddBillLkAction extends AbstractCtConvertAction {

    private static final Log log = LogFactory.getLog(CtBatchAddBillLkAction.class);

    private static final String BOS_MSERVICE_OPERATION = "bos-mservice-botp";

    public CtBatchAddBillLkAction(CtConvertContext context, CtConvertResultManager resultManager) {
        super(context, resultManager);
    }

    /**
     * There is intentionally no progress step for this action.
     */
    @Override
    public void setProcess() {}


    /**
     * 补写单据关联关系
     */

    @Override
    protected void doAction() {
        // This only runs the base action's behaviour; no extra link-writing logic is added here.
        super.doAction();


    }

}
