// Stand-in for the platform class of the same name (the host is not part of this module).
package kd.bos.servicehelper.org;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Org units: no org has been handed over to another. */
public class OrgUnitServiceHelper {

    /** Map from an org to the org that took it over; empty here, so every org stays itself. */
    public static Map<Long, Long> getHandoverOrgIds(String orgFunc, List<Long> orgIds) {
        return new HashMap<>();
    }
}
