/*
 * Describes one pending field assignment during save: the target property, the row, the new value,
 * the field metadata, the target bill id and an organisation flag. Callers fill these through the
 * setters and then call setValue to apply the value; an implementation may make setValue a no-op.
 */
package kd.bos.service.ctbotp.save.batchrequest;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.ctbotp.CtDataEntityField;

public interface ICtSaveSetValueRequest {

    /**
     * 目标字段属性
     */
    DynamicProperty getTargetFieldProp();

    /**
     * 目标字段属性
     */
    void setTargetFieldProp(DynamicProperty fieldProp);

    /**
     * 当前行
     */
    DynamicObject getActiveRow();

    /**
     * 当前行
     */
    void setActiveRow(DynamicObject activeRow);

    /**
     * 新值
     */
    Object getNewValue();

    /**
     * 新值
     */
    void setNewValue(Object value);

    /**
     * 设置值
     */
    void setValue();

    /**
     * 目标字段的元数据
     */
    CtDataEntityField getCtDataEntityField();

    /**
     * 目标字段的元数据
     */
    void setCtDataEntityField(CtDataEntityField ctDataEntityField);

    /**
     * 目标单据id
     */
    Long getTargetBillId();

    /**
     * 目标单据id
     */
    void setTargetBillId(Long targetBillId);

    /**
     * 是否组织字段
     */
    boolean isOrg();

    /**
     * 是否组织字段
     */
    void setOrg(boolean org);
}
