// Stand-in for the platform class of the same name (the host is not part of this module).
package kd.bos.entity;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.MainOrgProp;

public class EntityTypeUtil {

    /** Whether the property is the main org field of its bill. */
    public static boolean isMainOrgProp(IDataEntityProperty property) {
        if (property instanceof MainOrgProp) {
            return true;
        }
        return property != null && property.getParent() instanceof BillEntityType
                && property.getName().equalsIgnoreCase(((BillEntityType) property.getParent()).getMainOrg());
    }
}
