// Stand-in for the platform class of the same name (the host is not part of this module).
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.List;

import kd.bos.permission.api.HasPermOrgResult;

/** Permissions: every user holds every right in every org. */
public class PermissionServiceHelper {

    public static boolean isBindingAddNewPermission(String entityNumber) {
        return false;
    }

    public static HasPermOrgResult getAllPermOrgs(long userId, String appId, String entityNumber, String permItemId) {
        return new HasPermOrgResult() {
            @Override
            public boolean hasAllOrgPerm() {
                return true;
            }

            @Override
            public List<Long> getHasPermOrgs() {
                return new ArrayList<>();
            }
        };
    }
}
