// Stand-in for the platform class of the same name (the host is not part of this module).
package kd.bos.dataentity.metadata;

/** A property that holds a plain value stored in one column. */
public interface ISimpleProperty extends IDataEntityProperty {

    /** java.sql.Types code. */
    int getDbType();

    boolean isPrimaryKey();
}
