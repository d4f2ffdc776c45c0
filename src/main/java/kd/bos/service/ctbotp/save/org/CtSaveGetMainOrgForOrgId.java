/*
 * Second main-org source: it takes the default org id from the shared context unchanged. It
 * accepts the id only when it is non-zero and allowed by the main-org property under the cached
 * permission set. Otherwise it returns null, and the manager moves on to the default step.
 */
package kd.bos.service.ctbotp.save.org;

import java.util.HashSet;
import java.util.Set;

import kd.bos.permission.api.HasPermOrgResult;

/**
 *@Description: 设置主组织字段，取值页面的组织权限
 */
class CtSaveGetMainOrgForOrgId extends CtSaveGetMainOrgProcess {

    public CtSaveGetMainOrgForOrgId(CtSaveMainOrgContext context, CtSavePermOrgManager permOrgManager,
        CtSaveHandoverOrgManager handoverOrgManager) {
        super(context, permOrgManager, handoverOrgManager);
    }

    @Override
    protected Long get() {
        return context.getDefOrgId();
    }

    @Override
    protected CtSaveMainOrgResult check(Long orgId) {
        HasPermOrgResult permResult = permOrgManager.loadPermOrgResult();
        Set<Long> authOrgIds = new HashSet<>(permResult.getHasPermOrgs());
        // Unlike the mapping step, false is passed for the filter flag, and a rejected id gives
        // null, not a failure.
        if (orgId != null && Long.compare(0, orgId) != 0
            && context.getMainOrgProp().canBeMainOrg(orgId, false, authOrgIds)) {
            return CtSaveMainOrgResult.success(orgId);
        }
        return null;
    }
}
