// Stand-in for the platform class of the same name (the host is not part of this module).
package kd.bos.data;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.orm.OrmStore;

/**
 * Stores data entities: a new one is inserted, a stored one updated; rows without id get one;
 * entry, sub-entry and multi-basedata rows removed since loading are deleted.
 */
public final class BusinessDataWriter {

    private BusinessDataWriter() {
    }

    public static void save(IDataEntityType type, Object[] dataEntities) {
        OrmStore.save(type, dataEntities);
    }

    /** Deletes the data entities of these keys with all their entry and relation rows. */
    public static void delete(IDataEntityType type, Object[] pks) {
        OrmStore.delete(type, pks);
    }
}
