/*
 * Supplies the main org from the default value of the main-org property, computing it once and
 * caching it in the shared context so later calls reuse it.
 */
package kd.bos.service.ctbotp.convert.org;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 使用默认组织取默认值
 */
class CtGetMainOrgForDefaul extends CtGetMainOrgProcess {

	public CtGetMainOrgForDefaul(CtMainOrgContext context, CtPermOrgManager permOrgManager,
			CtHandoverOrgManager handoverOrgManager) {
		super(context, permOrgManager, handoverOrgManager);
	}

	@Override
	protected Long get(List<DynamicObject> sourceRows) {
		// Computed only while the context holds no default org; "hasright" is put into the model
		// proxy before calcDefaultValue receives that proxy.
		if (context.getDefOrgId() == null) {
			if (permOrgManager.isHasRight()) {
				context.getModelProxy().putContextVariable("hasright", String.valueOf(true));
			}
			context.setDefOrgId(context.getMainOrgProp().calcDefaultValue(context.getModelProxy()));
		}
		return context.getDefOrgId();
	}

	@Override
	protected CtMainOrgResult check(Long orgId) {
		// Both null and 0 mean no org, and give null instead of a failure result.
		if (orgId == null || Long.compare(0L, orgId) == 0) {
			return null;
		}
		return CtMainOrgResult.success(orgId);
	}

}
