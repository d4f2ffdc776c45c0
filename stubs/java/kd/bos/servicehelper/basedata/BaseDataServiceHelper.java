// Stand-in for the platform class of the same name (the host is not part of this module).
package kd.bos.servicehelper.basedata;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** Basedata by use org. The stand-in puts no basedata under org control: every org sees all rows. */
public final class BaseDataServiceHelper {

    private BaseDataServiceHelper() {
    }

    public static boolean checkBaseDataCtrl(String entityName) {
        return false;
    }

    /** The use-org filter of the entity; none, since no basedata is under org control. */
    public static QFilter getBaseDataFilter(String entityName, long orgId) {
        return null;
    }

    public static DynamicObjectCollection queryBaseData(String entityName, long orgId, QFilter filter, String selectFields) {
        return QueryServiceHelper.query(entityName, selectFields, filter == null ? null : new QFilter[] {filter});
    }
}
