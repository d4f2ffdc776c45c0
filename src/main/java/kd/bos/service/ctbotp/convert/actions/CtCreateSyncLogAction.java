/*
 * Writes one sync log record for each linked pair of source and target bills from a conversion run
 * and hands the list to the result manager. doAction first collects, from the top-level source row
 * groups, each source bill id with the distinct target bill ids its rows went to. For a reverse
 * sync it instead asks CtBillLinkService for the link records of those source ids and builds logs
 * with source and target sides swapped. Otherwise it builds the logs from the collected pairs.
 * Both paths save the logs through SSyncLogService before storing them in the result manager.
 */
package kd.bos.service.ctbotp.convert.actions;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.ctbotp.link.CtBillLinkService;
import kd.bos.ctbotp.sync.SSyncLogService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ctbotp.constants.CtPushProcessEnum;
import kd.bos.entity.ctbotp.constants.LkSyncStatusEnum;
import kd.bos.entity.ctbotp.constants.SyncStatusEnum;
import kd.bos.entity.ctbotp.constants.SyncTypeEnum;
import kd.bos.entity.ctbotp.link.CtBillLk;
import kd.bos.entity.ctbotp.link.CtLkUpQueryArgs;
import kd.bos.entity.ctbotp.sync.SyncLog;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.ctbotp.convert.CtConvertContext;
import kd.bos.service.ctbotp.convert.CtConvertResultManager;
import kd.bos.service.ctbotp.convert.group.CtSourceRowsGroup;
import kd.bos.service.ctbotp.utils.CtDescUtils;
import kd.bos.servicehelper.DBServiceHelper;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;

public class CtCreateSyncLogAction extends AbstractCtConvertAction {

	private static final Log log = LogFactory.getLog("CtCreateSyncLogAction");

	public CtCreateSyncLogAction(CtConvertContext context, CtConvertResultManager resultManager) {
		super(context, resultManager);
	}
	@Override
	public void setProcess() {
		this.resultManager.setCtPushProcessEnum(CtPushProcessEnum.CtCreateSyncLogAction);
	}
	@Override
	protected void doAction() {
		super.doAction();
		// Filled by one of the two branches below and saved even when empty.
		List<SyncLog> sSyncLogs = new ArrayList<>(8);
		Set<Long> ids = new HashSet<>(16);
		Map<Long, List<Long>> billIdMaps = new HashMap<>();
		CtSourceRowsGroup ctSourceRowsGroup = this.getSourceRowsGroupRoot();
		for(CtSourceRowsGroup group : ctSourceRowsGroup.getChildGroupList()){
			if(group!=null && CollectionUtils.isNotEmpty(group.getSourceRows())) {
				// The target bill id belongs to the group and is shared by all its rows; both it
				// and each row's primary key are cast to Long.
				Long tBillId = (Long) group.getTargetBillId();
				for(DynamicObject dynamicObject :group.getSourceRows()){
					Long sBillId = (Long) dynamicObject.getPkValue();
					ids.add(sBillId);
					billIdMaps.putIfAbsent(sBillId, new ArrayList<Long>(16));
					List<Long> tBillIds = billIdMaps.get(sBillId);
					// A source bill whose rows fall in several groups collects each distinct
					// target id once, e.g. groups pointing at targets 7, 7 and 9 give [7, 9].
					if(!tBillIds.contains(tBillId)){
						tBillIds.add(tBillId);
					}
					billIdMaps.put(sBillId,tBillIds);
				}
			}
		}
		//校验是下推还是回写
		if(SyncTypeEnum.REVERSE.getValue().equals(context.getCtPushArgs().getSyncType())){
			CtLkUpQueryArgs ctLkUpQueryArgs = new CtLkUpQueryArgs();
			ctLkUpQueryArgs.settTenantCode(RequestContext.get().getTenantCode());
			ctLkUpQueryArgs.settAccountId(RequestContext.get().getAccountId());
			ctLkUpQueryArgs.settEntityKey(context.getSourceEntityNumber());
			ctLkUpQueryArgs.settBillIds(new ArrayList<>(ids));
			// Links are queried by the current tenant, account and source entity for all collected
			// source ids; the target ids gathered above are not used in this branch.
			List<CtBillLk> ctBillLks = CtBillLinkService.getCtDirtBillLkUp(ctLkUpQueryArgs);
			for(CtBillLk ctBillLk:ctBillLks){
				//生成多行数据，有多少生成多少行
				SyncLog sSyncLog = new SyncLog();
				sSyncLog.setUniqueKey(ID.genStringId());
				// Sides are crossed over: the log's source fields come from the link's t-side and
				// its target fields from the link's s-side, and the bill number is looked up under
				// the link's t-side bill id.
				sSyncLog.setStenantCode(ctBillLk.gettTenantCode());
				sSyncLog.setsAccountId(ctBillLk.gettAccountId());
				sSyncLog.setsEntityKey(ctBillLk.gettEntityKey());
				sSyncLog.setSbillId(ctBillLk.getTBillId());
				sSyncLog.setSbillNo(resultManager.getsBillNoMap().get(ctBillLk.getTBillId()));
				sSyncLog.setRulename(ruleContext.getRule().getName().getLocaleValue());
				sSyncLog.setTtenantCode(ctBillLk.getsTenantCode());
				sSyncLog.settAccountId(ctBillLk.getsAccountId());
				sSyncLog.settEntityKey(ctBillLk.getsEntityKey());
				sSyncLog.setTbillId(ctBillLk.getSBillId());
				sSyncLog.setStatus(SyncStatusEnum.A.getStatus());
				sSyncLog.setRuleId(context.getCtPushArgs().getRuleId());
				sSyncLog.setId(DBServiceHelper.genGlobalLongId());
				sSyncLog.setCreateTime(new Date());
				sSyncLog.setSyncType(context.getCtPushArgs().getSyncType());
				sSyncLog.setDesc(CtDescUtils.getDesc());
				sSyncLog.setLkSyncStatus(LkSyncStatusEnum.A.getStatus());
				// The root job id from the push args is used when set, otherwise the current task
				// id.
				if (context.getCtPushArgs().getRootJobId() != null) {
					sSyncLog.setRootJobId(context.getCtPushArgs().getRootJobId());
				} else {
					sSyncLog.setRootJobId(context.getTaskId());
				}
				sSyncLog.setSourceOperate(context.getCtPushArgs().getSourceOperate());
				sSyncLogs.add(sSyncLog);
			}
		}else {
			if (MapUtils.isNotEmpty(billIdMaps)) {
				// One log is written for each (source id, target id) pair in billIdMaps, so two
				// source bills each linked to two targets give four logs.
				for (Long id : ids) {
					for (Long tBillId : billIdMaps.get(id)) {
						SyncLog sSyncLog = new SyncLog();
						sSyncLog.setUniqueKey(ID.genStringId());
						// The source tenant field takes the request's tenant id; the tenant code
						// and the push-arg tenant code are only written to the log.
						sSyncLog.setStenantCode(RequestContext.get().getTenantId());
						log.info("上下文中的tenantId:"+RequestContext.get().getTenantId());
						log.info("上下文中的tenantCode:"+RequestContext.get().getTenantCode());
						log.info("下推参数中的stenantcode:"+context.getCtPushArgs().getsTenantCode());
						sSyncLog.setsAccountId(RequestContext.get().getAccountId());
						sSyncLog.setsEntityKey(context.getSourceEntityNumber());
						sSyncLog.setSbillId(id);
						sSyncLog.setSbillNo(resultManager.getsBillNoMap().get(id));
						sSyncLog.setTtenantCode(context.getCtPushArgs().gettTenantCode());
						sSyncLog.settAccountId(context.getCtPushArgs().gettAccountId());
						sSyncLog.settEntityKey(context.getTargetEntityNumber());
						sSyncLog.setTbillId(tBillId);
						sSyncLog.setStatus(SyncStatusEnum.A.getStatus());
						sSyncLog.setRuleId(context.getCtPushArgs().getRuleId());
						// Ids come from ID.genLongId here, while the reverse branch uses
						// DBServiceHelper.genGlobalLongId.
						sSyncLog.setId(ID.genLongId());
						sSyncLog.setCreateTime(new Date());
						sSyncLog.setSyncType(context.getCtPushArgs().getSyncType());
						sSyncLog.setRulename(ruleContext.getRule().getName().getLocaleValue());
						sSyncLog.setDesc(CtDescUtils.getDesc());
						sSyncLog.setLkSyncStatus(LkSyncStatusEnum.A.getStatus());
						if (context.getCtPushArgs().getRootJobId() != null) {
							sSyncLog.setRootJobId(context.getCtPushArgs().getRootJobId());
						} else {
							sSyncLog.setRootJobId(context.getTaskId());
						}
						sSyncLog.setSourceOperate(context.getCtPushArgs().getSourceOperate());
						sSyncLogs.add(sSyncLog);
					}
				}
			}
		}
		SSyncLogService.create().addSyncLogs(sSyncLogs);
		this.resultManager.setsSyncLogs(sSyncLogs);
	}
}
