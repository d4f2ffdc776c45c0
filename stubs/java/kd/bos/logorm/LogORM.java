// Stand-in for the platform class of the same name (the host is not part of this module).
package kd.bos.logorm;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.OrmStore;

/** Inserts log rows (data entities) into their tables. */
public class LogORM {

    public static LogORM create() {
        return new LogORM();
    }

    public void insert(List<DynamicObject> rows) {
        if (rows == null || rows.isEmpty()) {
            return;
        }
        OrmStore.save(rows.get(0).getDataEntityType(), rows.toArray());
    }
}
