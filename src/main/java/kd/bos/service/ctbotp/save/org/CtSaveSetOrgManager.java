/*
 * Writes an org value into a row for a given org property. Unless the property is a main-org
 * property, the id is first swapped for its handover successor. Main-org properties get their
 * handover inside the main-org steps instead.
 */
package kd.bos.service.ctbotp.save.org;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.property.MainOrgProp;
import kd.bos.entity.property.OrgProp;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 *@Description: 对于非主组织做组织交接
 */
public class CtSaveSetOrgManager {

    private CtSaveHandoverOrgManager handoverOrgManager = new CtSaveHandoverOrgManager();

    public CtSaveSetOrgManager() {
    }

    /**
     *@Description: 考虑是否需要交接
     */
    public void setOrgForDataEntity(OrgProp orgProp, DynamicObject activeRow, Object orgId) {
        Long newOrgId = (Long) orgId;
        if (!(orgProp instanceof MainOrgProp)) {
            newOrgId = handoverOrgManager.getOrgIdForHandover(orgProp, (Long) orgId);
        }
        // Both the raw id and the cached org object are set, so the reference and its id agree;
        // for example, 100 handed over to 200 stores 200 in both.
        orgProp.getRefIdProp().setValueFast(activeRow, newOrgId);
        orgProp.setValueFast(activeRow, BusinessDataServiceHelper.loadSingleFromCache(newOrgId, orgProp.getDynamicComplexPropertyType()));
    }
}
