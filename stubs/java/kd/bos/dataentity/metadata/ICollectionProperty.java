// Stand-in for the platform class of the same name (the host is not part of this module).
package kd.bos.dataentity.metadata;

/** A property that holds a collection of data entities. */
public interface ICollectionProperty extends IDataEntityProperty {

    IDataEntityType getItemType();
}
