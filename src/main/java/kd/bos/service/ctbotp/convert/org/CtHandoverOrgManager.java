/*
 * Replaces an org with its successor after an org handover, but only when the
 * "KEY_CTBOTP_ENABLE_ORG" custom parameter is switched on.
 */
package kd.bos.service.ctbotp.convert.org;

import java.util.Collections;
import java.util.Map;

import kd.bos.entity.property.OrgProp;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.util.CtCustomParamsUtil;

class CtHandoverOrgManager {

	/**
	 * 查询组织交接参数，获取主组织/默认组织是否要触发组织交接，若是，则获取到交接后的组织；
	 * 若否，则返回原组织。
	 */
	public Long getOrgIdForHandover(OrgProp orgProp, Long orgId) {
		Boolean enableConvertOrgHandov = CtCustomParamsUtil.getCustomParamsParam("KEY_CTBOTP_ENABLE_ORG");
		if (!enableConvertOrgHandov) {
			return orgId;
		}
		// Queries by the property's org function with a one-element list; an org with no handover
		// entry is returned unchanged.
		Map<Long, Long> handoverOrgIds = OrgUnitServiceHelper.getHandoverOrgIds(orgProp.getOrgFunc(),
				Collections.singletonList(orgId));
		Long newOrgId = handoverOrgIds.get(orgId);
		if (newOrgId != null) {
			return newOrgId;
		}
		return orgId;
	}

}
