/*
 * Holds one pending field write during save: which property, which row and what value. It also
 * carries the field metadata, an organisation flag and the target bill id. setValue applies
 * newValue to activeRow through fieldProp, so both must be set before it is called. Subclasses
 * reuse the protected fields and may override setValue.
 */
package kd.bos.service.ctbotp.save.batchrequest;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.ctbotp.CtDataEntityField;

/**
 * 命令器 set单据id
 */
public class CtSaveSetValueRequest implements ICtSaveSetValueRequest {

    protected DynamicProperty fieldProp;
    protected DynamicObject activeRow;
    protected Object oldValue;
    /**
     * Written by setNewValue and also by subclasses that keep other data here, such as a target
     * bill id.
     */
    protected Object newValue;
    protected CtDataEntityField ctDataEntityField;
    /**
     * This is only a flag that callers set and read; nothing in this class acts on it.
     */
    protected boolean isOrg;
    protected Long targetBillId;

    @Override
    public boolean isOrg() {
        return isOrg;
    }

    @Override
    public void setOrg(boolean org) {
        isOrg = org;
    }

    @Override
    public Long getTargetBillId() {
        return targetBillId;
    }

    @Override
    public void setTargetBillId(Long targetBillId) {
        this.targetBillId = targetBillId;
    }

    @Override
    public DynamicProperty getTargetFieldProp() {
        return fieldProp;
    }

    @Override
    public void setTargetFieldProp(DynamicProperty fieldProp) {
        this.fieldProp = fieldProp;
    }

    @Override
    public DynamicObject getActiveRow() {
        return activeRow;
    }

    @Override
    public void setActiveRow(DynamicObject activeRow) {
        this.activeRow = activeRow;
    }

    @Override
    public Object getNewValue() {
        return newValue;
    }

    @Override
    public void setNewValue(Object newValue) {
        this.newValue = newValue;
    }

    @Override
    public void setValue() {
        // A null fieldProp throws NullPointerException here; what a null activeRow or newValue
        // does is up to DynamicProperty.setValue.
        fieldProp.setValue(activeRow, newValue);
    }

    @Override
    public CtDataEntityField getCtDataEntityField() {
        return ctDataEntityField;
    }

    @Override
    public void setCtDataEntityField(CtDataEntityField ctDataEntityField) {
        this.ctDataEntityField = ctDataEntityField;
    }

}
