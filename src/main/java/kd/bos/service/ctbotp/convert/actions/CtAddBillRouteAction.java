/*
 * Action that works only when the push's sync type equals the FORWARD value. It copies the result
 * manager's bill routes into a new list and hands them to CtBotpRouteManage.addBotpBillRoute when
 * the list is not empty. Its setProcess is empty, so no progress step is recorded.
 */
package kd.bos.service.ctbotp.convert.actions;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.ctbotp.constants.SyncTypeEnum;
import kd.bos.entity.ctbotp.link.CtBillSyncRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.ctbotp.convert.CtConvertContext;
import kd.bos.service.ctbotp.convert.CtConvertResultManager;
import kd.bos.service.ctbotp.save.lk.CtBotpRouteManage;
import kd.bos.util.CollectionUtils;

/**
 * 正向同步时，保存转换结果中的单据同步路由
 */
public class CtAddBillRouteAction extends AbstractCtConvertAction {

	private final static Log log = LogFactory.getLog(CtAddBillRouteAction.class);

	private final static String BOS_MSERVICE_OPERATION = "bos-mservice-botp";

	public CtAddBillRouteAction(CtConvertContext context, CtConvertResultManager resultManager) {
		super(context, resultManager);
	}

	@Override
	public void setProcess() {

	}

	@Override
	protected void doAction() {
		super.doAction();
		// A null sync type makes equals throw here; any value other than FORWARD's returns without
		// touching routes.
		if(!context.getCtPushArgs().getSyncType().equals(SyncTypeEnum.FORWARD.getValue())){
			return;
		}
		// A null route collection would make the list constructor throw.
		List<CtBillSyncRoute> ctBillSyncRoutes = new ArrayList<>(resultManager.getBillRoutes());
		if(CollectionUtils.isNotEmpty(ctBillSyncRoutes)){
			CtBotpRouteManage.addBotpBillRoute(ctBillSyncRoutes);
		}
	}

}
