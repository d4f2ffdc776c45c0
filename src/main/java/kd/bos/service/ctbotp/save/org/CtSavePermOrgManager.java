/*
 * Works out which orgs the current user may create the target bill in. The result is computed on
 * the first call and cached for every step that shares this manager.
 */
package kd.bos.service.ctbotp.save.org;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.service.ctbotp.save.CtSaveContext;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 *@Description: 管理权限组织
 */
class CtSavePermOrgManager {

    private CtSaveMainOrgContext context;

    private HasPermOrgResult permOrgResult = null;

    public CtSavePermOrgManager(CtSaveMainOrgContext context) {
        this.context = context;
    }

    public HasPermOrgResult loadPermOrgResult() {
        // After the first call the cached result is returned, whatever the context holds at later
        // calls.
        if (permOrgResult != null) {
            return permOrgResult;
        }
        // The real permitted-org lookup runs only when the bill type binds add-new permission and
        // the rule asks to check the new right. Otherwise the result is an all-org one with an
        // empty list.
        boolean isBindNewPerm = PermissionServiceHelper.isBindingAddNewPermission(context.getTargetMainType().getName());
        if (isHasRight(context.getConvertContext())) {
            isBindNewPerm = false;
        }
        if (isBindNewPerm) {
            long userId = Long.parseLong(RequestContext.get().getUserId());
            permOrgResult = PermissionServiceHelper.getAllPermOrgs(userId, null, context.getTargetMainType().getName(),
                    "47156aff000000ac");
        } else {
            permOrgResult = new HasPermOrgResult() {

                @Override
                public boolean hasAllOrgPerm() {
                    return true;
                }

                @Override
                public List<Long> getHasPermOrgs() {
                    return new ArrayList<Long>();
                }
            };
        }
        return permOrgResult;
    }


    /**
     * Returns true when the rule's option policy does not ask to check the add-new right; it reads
     * the context passed in, not the stored one.
     */
    public boolean isHasRight(CtSaveContext ctSaveContext) {
        // 按规则中的是否校验新增权限判断
        if(ctSaveContext.getRule().getCtOptionPolicy().isChecknewright()) {
            return false;
        }
        return true;
    }
}
