// Stand-in for the platform class of the same name (the host is not part of this module).
package kd.bos.dataentity.metadata;

/** The "last modified at" property of an entity. */
public interface IModifyTimeProperty extends IDataEntityProperty {
}
