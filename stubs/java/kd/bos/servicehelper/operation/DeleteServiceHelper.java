// Stand-in for the platform class of the same name (the host is not part of this module).
package kd.bos.servicehelper.operation;

import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** Deletes data entities straight from storage (no operation runs). */
public class DeleteServiceHelper {

    public static void delete(IDataEntityType type, Object[] pks) {
        if (pks == null || pks.length == 0) {
            return;
        }
        BusinessDataWriter.delete(type, pks);
    }

    public static void delete(String entityNumber, Object[] pks) {
        delete(EntityMetadataCache.getDataEntityType(entityNumber), pks);
    }

    /** Deletes the entities the filters select. */
    public static void delete(String entityNumber, QFilter[] filters) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityNumber);
        String pkName = type.getPrimaryKey().getName();
        Object[] pks = QueryServiceHelper.query(entityNumber, pkName, filters).stream()
                .map((DynamicObject row) -> row.get(pkName)).toArray();
        delete(type, pks);
    }
}
