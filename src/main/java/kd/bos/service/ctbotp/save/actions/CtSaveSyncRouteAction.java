/*
 * Registers one tenant-, account- and entity-level sync route between the source and target sides
 * of the current save.
 */
package kd.bos.service.ctbotp.save.actions;

import kd.bos.ctbotp.sync.CtSyncRouteService;
import kd.bos.entity.ctbotp.sync.SyncRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.ctbotp.save.CtSaveContext;
import kd.bos.service.ctbotp.save.CtSaveResultManager;

public class CtSaveSyncRouteAction extends AbstractCtSaveAction{

    private static final Log log = LogFactory.getLog(CtSaveSyncRouteAction.class);
    private static final String BOS_MSERVICE_OPERATION = "bos-mservice-ctbotp";

    public CtSaveSyncRouteAction(CtSaveContext context, CtSaveResultManager ctSaveResultManager) {
        super(context, ctSaveResultManager);
    }

    @Override
    protected void doAction() {
        super.doAction();
        CtSyncRouteService.addSyncRoute(getSyncRoute());
    }

    /**
     * Copies only the six side identifiers from the save args. No bill ids or sync type go into
     * the route, so it describes the entity pair as a whole.
     */
    private SyncRoute getSyncRoute(){
        SyncRoute syncRoute = new SyncRoute();
        syncRoute.setStenantCode(context.getCtSaveArgs().getsTenantCode());
        syncRoute.setsAccountId(context.getCtSaveArgs().getsAccountId());
        syncRoute.setsEntityKey(context.getCtSaveArgs().getsEntityKey());
        syncRoute.setTtenantCode(context.getCtSaveArgs().gettTenantCode());
        syncRoute.settAccountId(context.getCtSaveArgs().gettAccountId());
        syncRoute.settEntityKey(context.getCtSaveArgs().gettEntityKey());
        return syncRoute;
    }
}
