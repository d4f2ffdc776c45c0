/*
 * Batch conversion action that runs the base action's work and then writes the bill routes
 * collected in the result manager, so the link relations between bills are saved in one call.
 */
package kd.bos.service.ctbotp.convert.batchactions;

import java.util.ArrayList;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.ctbotp.convert.CtConvertContext;
import kd.bos.service.ctbotp.convert.CtConvertResultManager;
import kd.bos.service.ctbotp.convert.actions.AbstractCtConvertAction;
import kd.bos.service.ctbotp.save.lk.CtBotpRouteManage;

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
     * This action has no process step of its own.
     */
    @Override
    public void setProcess() {}


    /**
     * 补写单据关联关系
     */

    @Override
    protected void doAction() {
        // The base action runs first, so the routes are only saved after its work is done.
        super.doAction();
        // The bill routes CtFillLinkInfoAction built for this batch's target bills are stored, as
        // CtAddBillRouteAction does for a single push.
        CtBotpRouteManage.addBotpBillRoute(new ArrayList<>(resultManager.getBillRoutes()));
    }

}
