// Stand-in for the platform class of the same name (the host is not part of this module).
package kd.bos.permission.api;

import java.util.List;

/** The orgs a user holds a right in. */
public interface HasPermOrgResult {

    boolean hasAllOrgPerm();

    List<Long> getHasPermOrgs();
}
