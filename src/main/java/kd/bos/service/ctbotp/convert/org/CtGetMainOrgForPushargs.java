/*
 * Uses the default org given in the push arguments directly as the main org, accepting it only
 * when it is non-null, non-zero and passes canBeMainOrg; otherwise check returns null rather than
 * a failure.
 */
package kd.bos.service.ctbotp.convert.org;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ctbotp.runtime.CtPushArgs;
import kd.bos.permission.api.HasPermOrgResult;

/**
 * 使用下推参数中设置的默认组织为主组织.
 */
class CtGetMainOrgForPushargs extends CtGetMainOrgProcess {

	public CtGetMainOrgForPushargs(CtMainOrgContext context, CtPermOrgManager permOrgManager,
			CtHandoverOrgManager handoverOrgManager) {
		super(context, permOrgManager, handoverOrgManager);
	}

	@Override
	protected Long get(List<DynamicObject> sourceRows) {
		return ((CtPushArgs) context.getConvertContext().getInputArgs()).getDefOrgId();
	}

	@Override
	protected CtMainOrgResult check(Long orgId) {
		// Unlike the mapping strategy, false is always passed as the restriction flag, whatever
		// the user's all-org permission.
		HasPermOrgResult permResult = permOrgManager.loadPermOrgResult();
		Set<Long> authOrgIds = new HashSet<>(permResult.getHasPermOrgs());

		if (orgId == null || Long.compare(0L, orgId) == 0
				|| !context.getMainOrgProp().canBeMainOrg(orgId, false, authOrgIds)) {
			return null;
		}
		return CtMainOrgResult.success(orgId);
	}

}
