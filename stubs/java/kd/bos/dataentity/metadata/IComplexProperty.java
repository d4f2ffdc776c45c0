// Stand-in for the platform class of the same name (the host is not part of this module).
package kd.bos.dataentity.metadata;

/** A property that holds one data entity of another type. */
public interface IComplexProperty extends IDataEntityProperty {

    IDataEntityType getComplexType();
}
