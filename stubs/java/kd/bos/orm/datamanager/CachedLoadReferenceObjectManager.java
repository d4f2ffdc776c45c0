// Stand-in for the platform class of the same name (the host is not part of this module).
package kd.bos.orm.datamanager;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.orm.OrmStore;

/** Loads the referenced basedata objects of data entities read without them. */
public class CachedLoadReferenceObjectManager {

    private final IDataEntityType type;

    public CachedLoadReferenceObjectManager(IDataEntityType type, boolean onlyDbProperty) {
        this.type = type;
    }

    public void Load(Object[] dataEntities) {
        OrmStore.loadReferences(type, dataEntities);
    }
}
