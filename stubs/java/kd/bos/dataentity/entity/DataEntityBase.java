// Stand-in for the platform class of the same name (the host is not part of this module).
package kd.bos.dataentity.entity;

import kd.bos.dataentity.metadata.IDataEntityType;

/** Base of the data entities: a type, a primary key value and a state. */
public abstract class DataEntityBase {

    public abstract IDataEntityType getDataEntityType();

    public abstract Object getPkValue();

    public abstract DataEntityState getDataEntityState();
}
