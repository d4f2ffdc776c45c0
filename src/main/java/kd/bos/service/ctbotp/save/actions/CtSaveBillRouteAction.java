/*
 * Records a bill-level route for every source-to-target link produced by this save, but only for
 * forward synchronisation. Each link held by the result manager is copied into a new route row.
 * The row gets a freshly generated id, the source and target tenant, account, entity and bill id,
 * and the current time. The whole batch is handed to the route manager in one call.
 */
package kd.bos.service.ctbotp.save.actions;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import kd.bos.entity.ctbotp.constants.SyncTypeEnum;
import kd.bos.entity.ctbotp.link.CtBillLk;
import kd.bos.entity.ctbotp.link.CtBillSyncRoute;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.ctbotp.save.CtSaveContext;
import kd.bos.service.ctbotp.save.CtSaveResultManager;
import kd.bos.service.ctbotp.save.lk.CtBotpRouteManage;
import kd.bos.util.CollectionUtils;

public class CtSaveBillRouteAction extends AbstractCtSaveAction{

    private static final Log log = LogFactory.getLog(CtSaveBillRouteAction.class);
    private static final String BOS_MSERVICE_OPERATION = "bos-mservice-ctbotp";

    public CtSaveBillRouteAction(CtSaveContext context, CtSaveResultManager ctSaveResultManager) {
        super(context, ctSaveResultManager);
    }

    @Override
    protected void doAction() {
        super.doAction();

        // Any sync type other than forward returns here, so no bill routes are written for it.
        if (!context.getCtSaveArgs().getSyncType().equals(SyncTypeEnum.FORWARD.getValue())) {
            return;
        }
        // Iterates over a copy rather than over the result manager's own collection.
        List<CtBillLk> ctBillLks = new ArrayList<>(resultManager.getCtBillLks());
        List<CtBillSyncRoute> ctBillSyncRoutes = new ArrayList<>(16);
        if(CollectionUtils.isNotEmpty(ctBillLks)){
            for(Iterator<CtBillLk> iterator = ctBillLks.iterator(); iterator.hasNext(); ) {
                CtBillLk ctBillLk = iterator.next();
                CtBillSyncRoute ctBillSyncRoute = new CtBillSyncRoute();
                // Every route row gets its own new id, so saving the same link twice produces two
                // rows.
                ctBillSyncRoute.setId(ID.genLongId());
                //源数据信息
                ctBillSyncRoute.setsTenantCode(ctBillLk.getsTenantCode());
                ctBillSyncRoute.setsAccountId(ctBillLk.getsAccountId());
                ctBillSyncRoute.setsEntityKey(ctBillLk.getsEntityKey());
                ctBillSyncRoute.setSBillId(ctBillLk.getSBillId());
                //目标数据信息
                ctBillSyncRoute.settTenantCode(ctBillLk.gettTenantCode());
                ctBillSyncRoute.settAccountId(ctBillLk.gettAccountId());
                ctBillSyncRoute.settEntityKey(ctBillLk.gettEntityKey());
                ctBillSyncRoute.setTBillId(ctBillLk.getTBillId());
                ctBillSyncRoute.setCreateTime(new Date());
                ctBillSyncRoutes.add(ctBillSyncRoute);
            }
        }
        // Called even when there were no links, in which case an empty list is passed.
        CtBotpRouteManage.addBotpBillRoute(ctBillSyncRoutes);
    }
}
