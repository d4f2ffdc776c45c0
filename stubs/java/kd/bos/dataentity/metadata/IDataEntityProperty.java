// Stand-in for the platform class of the same name (the host is not part of this module).
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

/** A property of a data entity type. */
public interface IDataEntityProperty {

    String getName();

    /** Column name (for a collection property: its table). */
    String getAlias();

    IDataEntityType getParent();

    int getOrdinal();

    LocaleString getDisplayName();

    Class<?> getPropertyType();

    Object getValue(Object dataEntity);

    Object getValueFast(Object dataEntity);

    void setValue(Object dataEntity, Object value);

    void setValueFast(Object dataEntity, Object value);
}
