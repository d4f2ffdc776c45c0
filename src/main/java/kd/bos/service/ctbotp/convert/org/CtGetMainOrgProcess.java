/*
 * Fixes the order of a main-org lookup: getMainOrgId calls the subclass's get, maps the result
 * through org handover, then hands it to the subclass's check. Subclasses share the context and
 * permission manager; the handover manager is used only here.
 */
package kd.bos.service.ctbotp.convert.org;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

abstract class CtGetMainOrgProcess {

	/**
	 * Resource module name passed to ResManager for every localized failure message.
	 */
	protected static final String BOS_MSERVICE_BOTP = "bos-mservice-botp";

	protected CtMainOrgContext context;
	protected CtPermOrgManager permOrgManager;
	private CtHandoverOrgManager handoverOrgManager;

	public CtGetMainOrgProcess(CtMainOrgContext context, CtPermOrgManager permOrgManager,
			CtHandoverOrgManager handoverOrgManager) {
		this.context = context;
		this.permOrgManager = permOrgManager;
		this.handoverOrgManager = handoverOrgManager;
	}

	public CtMainOrgResult getMainOrgId(List<DynamicObject> sourceRows) {
		Long orgId = this.get(sourceRows);
		orgId = handoverOrgManager.getOrgIdForHandover(context.getMainOrgProp(), orgId);
		return check(orgId);
	}

	protected abstract Long get(List<DynamicObject> sourceRows);

	protected abstract CtMainOrgResult check(Long orgId);
}
