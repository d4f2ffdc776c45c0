// Stand-in for the platform class of the same name (the host is not part of this module).
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.IDataEntityProperty;

/** A field that refers to basedata. */
public interface IBasedataField extends IDataEntityProperty {

    String getBaseEntityId();

    String getOrgProp();
}
