/*
 * Replaces an org id with its handover successor for the property's org function, but only when
 * the custom parameter KEY_CTBOTP_ENABLE_ORG is on. When the parameter is off, or no successor is
 * mapped, the id comes back unchanged.
 */
package kd.bos.service.ctbotp.save.org;

import java.util.Collections;
import java.util.Map;

import kd.bos.entity.property.OrgProp;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.util.CtCustomParamsUtil;

/**
 *@Description: 处理交接主组织，只处理有交接关系的组织
 */
class CtSaveHandoverOrgManager {

    public Long getOrgIdForHandover(OrgProp orgProp, Long orgId) {
        // 检查参数是否开启组织交接
        Boolean enableConvertOrgHandov = CtCustomParamsUtil
            .getCustomParamsParam("KEY_CTBOTP_ENABLE_ORG");
        if (!enableConvertOrgHandov) {
            return orgId;
        }
        // 检查组织是否有映射关系，只有新组织能用
        Map<Long, Long> handoverOrgIds =
            OrgUnitServiceHelper.getHandoverOrgIds(orgProp.getOrgFunc(), Collections.singletonList(orgId));
        // For example, if the service maps 100 to 200, 200 is returned; ids absent from the map
        // come back as given.
        Long newOrgId = handoverOrgIds.get(orgId);
        if (newOrgId != null) {
            return newOrgId;
        }
        return orgId;
    }
}
