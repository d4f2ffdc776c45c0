// Stand-in for the platform class of the same name (the host is not part of this module).
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.Operations;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.OrmStore;

/** Saves data entities: plain (straight to storage) or through the "save" operation. */
public class SaveServiceHelper {

    /** Saves the objects (data entities or annotated objects) of that type. */
    public static void save(IDataEntityType type, Object[] objs) {
        if (objs == null || objs.length == 0) {
            return;
        }
        BusinessDataWriter.save(type, objs);
    }

    /** Saves data entities, each by its own type; returns them. */
    public static Object[] save(DynamicObject[] objs) {
        if (objs == null || objs.length == 0) {
            return new Object[0];
        }
        eachType(objs, BusinessDataWriter::save);
        return objs;
    }

    /** Hands the objects to the writer in groups of one data entity type each. */
    private static void eachType(DynamicObject[] objs, BiConsumer<IDataEntityType, Object[]> writer) {
        Map<IDataEntityType, List<DynamicObject>> byType = new LinkedHashMap<>();
        for (DynamicObject obj : objs) {
            byType.computeIfAbsent(obj.getDataEntityType(), t -> new ArrayList<>()).add(obj);
        }
        byType.forEach((type, list) -> writer.accept(type, list.toArray()));
    }

    public static void update(DynamicObject obj) {
        update(new DynamicObject[] {obj});
    }

    /**
     * Writes the data entities into their stored bills: one loaded from the database whole, a new
     * one holding a key only with the fields and entry rows it carries (see OrmStore.update).
     */
    public static void update(DynamicObject[] objs) {
        if (objs == null || objs.length == 0) {
            return;
        }
        eachType(objs, OrmStore::update);
    }

    /**
     * Runs the entity's save operation (the first operation of type "save" in its metadata, or a
     * bare save when it has none) on the bills.
     */
    public static OperationResult saveOperate(String entityNumber, DynamicObject[] objs, OperateOption option) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityNumber);
        Operations operations = EntityMetadataCache.getDataEntityOperations(entityNumber);
        String key = operations == null ? null : operations.getSave();
        Map<String, Object> opMeta = key == null ? null : EntityMetadataCache.getDataEntityOperate(entityNumber, key);
        if (opMeta == null) {
            opMeta = new HashMap<>();
            opMeta.put("key", "save");
            opMeta.put("type", "save");
        }
        return OperationServiceHelper.run(type, opMeta, objs == null ? new DynamicObject[0] : objs, option,
                new OperationResult());
    }
}
