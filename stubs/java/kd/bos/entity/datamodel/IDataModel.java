// Stand-in for the platform class of the same name (the host is not part of this module).
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;

/** The data of one bill being edited: its head, entry rows and context variables. */
public interface IDataModel {
    MainEntityType getDataEntityType();

    DynamicObject getDataEntity();

    void createNewData();

    void beginInit();

    void endInit();

    void clearNoDataRow();

    Object getContextVariable(String key);

    Object getValue(String fieldKey);

    Object getValue(String fieldKey, int rowIndex);

    void setValue(String fieldKey, Object value);

    void setValue(String fieldKey, Object value, int rowIndex);
}
