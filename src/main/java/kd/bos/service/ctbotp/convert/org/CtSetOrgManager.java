/*
 * Writes an organization onto a data row, routing any non-main organization field through the
 * handover manager before it stores the id and the cached organization object.
 */
package kd.bos.service.ctbotp.convert.org;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.property.MainOrgProp;
import kd.bos.entity.property.OrgProp;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class CtSetOrgManager {

	private CtHandoverOrgManager handoverOrgManager = new CtHandoverOrgManager();

	public void setOrgForDataEntity(OrgProp orgProp, DynamicObject activeRow, Object orgId) {

		// The cast fails with ClassCastException when orgId is a non-Long value.
		Long newOrgId = (Long) orgId;

		if (!(orgProp instanceof MainOrgProp)) {
			newOrgId = handoverOrgManager.getOrgIdForHandover(orgProp, (Long) orgId);
		}

		// The reference id is set before the loaded object, so both hold the same organization.
		orgProp.getRefIdProp().setValueFast(activeRow, newOrgId);
		orgProp.setValueFast(activeRow,
				BusinessDataServiceHelper.loadSingleFromCache(newOrgId, orgProp.getDynamicComplexPropertyType()));

	}

}
