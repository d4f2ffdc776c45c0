// Stand-in for the platform class of the same name (the host is not part of this module).
package kd.bos.data;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.orm.OrmStore;

/** Loads stored data entities by primary key. */
public final class BusinessDataReader {

    private BusinessDataReader() {
    }

    /** Objects of the type (data entities, or plain objects for Java-class types), referenced basedata loaded. */
    public static Object[] load(Object[] pks, IDataEntityType type) {
        return OrmStore.load(type, pks, false, true).toArray();
    }

    public static DynamicObject[] load(Object[] pks, IDataEntityType type, Boolean loadReferenceData) {
        List<Object> list = OrmStore.load(type, pks, false, loadReferenceData == null || loadReferenceData);
        return list.toArray(new DynamicObject[0]);
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, IDataEntityType type) {
        Map<Object, DynamicObject> map = new LinkedHashMap<>();
        for (Object obj : OrmStore.load(type, pks, false, true)) {
            DynamicObject row = (DynamicObject) obj;
            map.put(row.getPkValue(), row);
        }
        return map;
    }

    /** Fills the referenced basedata objects of the data entities from the ids they hold. */
    public static void loadRefence(Object[] objs, IDataEntityType type) {
        OrmStore.loadReferences(type, objs);
    }

    /** The object of one key, or null. */
    public static Object read(Object pk, IDataEntityType type, boolean loadReferenceData) {
        List<Object> list = OrmStore.load(type, new Object[] {pk}, false, loadReferenceData);
        return list.isEmpty() ? null : list.get(0);
    }
}
