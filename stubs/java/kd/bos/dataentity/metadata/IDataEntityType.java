// Stand-in for the platform class of the same name (the host is not part of this module).
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

/** The type of a data entity: name, table, properties, primary key. */
public interface IDataEntityType {

    String getName();

    /** Table name. */
    String getAlias();

    IDataEntityType getParent();

    DataEntityPropertyCollection getProperties();

    String getDBRouteKey();

    ISimpleProperty getPrimaryKey();
}
