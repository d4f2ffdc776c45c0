// Stand-in for the platform class of the same name (the host is not part of this module).
package kd.bos.entity.filter;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.IBasedataField;
import kd.bos.orm.query.QFilter;

/** Data filters of the permission system. Every user may see every org here. */
public final class PermissionFilterUtil {

    private PermissionFilterUtil() {
    }

    /** Only approved basedata (status "C") for entities with a status field, else none. */
    public static QFilter getApprovedFilter(MainEntityType type) {
        if (type == null || !type.getProperties().containsKey("status")) {
            return null;
        }
        return new QFilter("status", "=", "C");
    }

    /** No org restriction: permissions allow everything. */
    public static QFilter getMainOrgFilter(IBasedataField field, String entityNumber, String appId, Object orgs,
            String permItem, int orgFunc, String permItemId) {
        return null;
    }
}
