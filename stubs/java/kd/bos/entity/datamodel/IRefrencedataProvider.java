// Stand-in for the platform class of the same name (the host is not part of this module).
package kd.bos.entity.datamodel;

import kd.bos.dataentity.metadata.IDataEntityType;

/** Fills the referenced (basedata) objects of data entities. */
public interface IRefrencedataProvider {
    void fillReferenceData(Object[] dataEntitys, IDataEntityType dataEntityType);
}
