// Stand-in for the platform class of the same name (the host is not part of this module).
package kd.bos.servicehelper;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.ORM;
import kd.bos.orm.OrmStore;
import kd.bos.orm.OrmTable;
import kd.bos.orm.query.QFilter;

/** Flat queries on entities by field paths (rows keyed by the select aliases). */
public final class QueryServiceHelper {

    private QueryServiceHelper() {
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return query(entityName, selectFields, filters, null);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters,
            String orderBys) {
        ORM orm = ORM.create();
        try (DataSet ds = orm.queryDataSet(QueryServiceHelper.class.getName(), entityName, selectFields, filters, orderBys)) {
            return orm.toPlainDynamicObjectCollection(ds);
        }
    }

    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entityName, selectFields, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
            String orderBys) {
        return ORM.create().queryDataSet(algoKey, entityName, selectFields, filters, orderBys);
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        String pk = OrmTable.of(OrmTable.entityType(entityName)).pk.getName();
        try (DataSet ds = ORM.create().queryDataSet(QueryServiceHelper.class.getName(), entityName, pk, filters, null, 1)) {
            return ds.hasNext();
        }
    }

    public static boolean exists(String entityName, Object pk) {
        return !OrmStore.load(OrmTable.entityType(entityName), new Object[] {pk}, true, false).isEmpty();
    }
}
