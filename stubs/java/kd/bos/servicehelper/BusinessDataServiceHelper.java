// Stand-in for the platform class of the same name (the host is not part of this module).
package kd.bos.servicehelper;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.orm.ORM;
import kd.bos.orm.OrmStore;
import kd.bos.orm.OrmTable;
import kd.bos.orm.query.QFilter;

/**
 * Loads stored data entities with entries and referenced basedata. A select list names the fields
 * the caller reads; the objects returned carry all stored fields of the type.
 */
public final class BusinessDataServiceHelper {

    private BusinessDataServiceHelper() {
    }

    private static List<Object> loadList(Object[] pks, IDataEntityType type) {
        return OrmStore.load(type, pks, false, true);
    }

    private static Object[] queryPks(IDataEntityType type, QFilter[] filters) {
        String pk = OrmTable.of(type).pk.getName();
        Set<Object> pks = new LinkedHashSet<>();
        try (DataSet ds = ORM.create().queryDataSet(BusinessDataServiceHelper.class.getName(), type.getName(), pk, filters)) {
            for (Row row : ds) {
                pks.add(row.get(0));
            }
        }
        return pks.toArray();
    }

    private static Map<Object, DynamicObject> toMap(List<Object> objs) {
        Map<Object, DynamicObject> map = new LinkedHashMap<>();
        for (Object obj : objs) {
            map.put(((DynamicObject) obj).getPkValue(), (DynamicObject) obj);
        }
        return map;
    }

    /**
     * The select list is ignored in this stub: the filters only pick the keys, and then every
     * stored field is loaded, whereas the platform's load brings back just the listed fields.
     */
    public static DynamicObject[] load(String entityName, String selectFields, QFilter[] filters) {
        IDataEntityType type = OrmTable.entityType(entityName);
        return loadList(queryPks(type, filters), type).toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(Object[] pks, IDataEntityType type) {
        return loadList(pks, type).toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        List<Object> list = loadList(new Object[] {pk}, OrmTable.entityType(entityName));
        return list.isEmpty() ? null : (DynamicObject) list.get(0);
    }

    public static DynamicObject loadSingle(String entityName, QFilter[] filters) {
        DynamicObject[] objs = load(entityName, null, filters);
        return objs.length == 0 ? null : objs[0];
    }

    /**
     * Each call reads from storage in this stub, while the platform's loadFromCache serves objects
     * from its data cache.
     */
    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, String entityName) {
        return toMap(loadList(pks, OrmTable.entityType(entityName)));
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, IDataEntityType type) {
        return toMap(loadList(pks, type));
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, QFilter[] filters) {
        return loadFromCache(entityName, null, filters);
    }

    /**
     * The select list is ignored here too, unlike the platform, which loads only the listed
     * fields.
     */
    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectFields, QFilter[] filters) {
        IDataEntityType type = OrmTable.entityType(entityName);
        return toMap(loadList(queryPks(type, filters), type));
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
        return loadSingle(pk, entityName);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName, String selectFields) {
        return loadSingle(pk, entityName);
    }

    public static DynamicObject loadSingleFromCache(Object pk, IDataEntityType type) {
        List<Object> list = loadList(new Object[] {pk}, type);
        return list.isEmpty() ? null : (DynamicObject) list.get(0);
    }

    public static DynamicObject loadSingleFromCache(String entityName, QFilter[] filters) {
        return loadSingle(entityName, filters);
    }

    public static void loadRefence(Object[] dataEntities, IDataEntityType type) {
        OrmStore.loadReferences(type, dataEntities);
    }
}
