// Stand-in for the platform class of the same name (the host is not part of this module).
package kd.bos.entity.property;

import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.entity.datamodel.IDataModel;

/** The main org field of a bill. */
public class MainOrgProp extends OrgProp {

    /** An org can be the main org unless permissions are checked and it is not among the allowed ones. */
    public boolean canBeMainOrg(Long orgId, boolean checkPermission, Set<Long> permittedOrgIds) {
        if (orgId == null || orgId == 0L) {
            return false;
        }
        return !checkPermission || (permittedOrgIds != null && permittedOrgIds.contains(orgId));
    }

    /** The default main org: the model's context value for this field, else the org of the current user. */
    public Long calcDefaultValue(IDataModel model) {
        Object value = model == null ? null : model.getContextVariable(getName());
        if (value instanceof Number && ((Number) value).longValue() != 0L) {
            return ((Number) value).longValue();
        }
        long orgId = RequestContext.get().getOrgId();
        return orgId == 0L ? null : orgId;
    }
}
