// Stand-in for the platform class of the same name (the host is not part of this module).
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.IModifierProperty;

/** The "last modified by" field of an entity. */
public class ModifierProp extends UserProp implements IModifierProperty {
}
