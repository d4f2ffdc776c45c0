// Stand-in for the platform class of the same name (the host is not part of this module).
package kd.bos.dataentity.metadata;

/** The "last modified by" property of an entity. */
public interface IModifierProperty extends IDataEntityProperty {
}
