/*
 * Carries per-bill state for a single save: the incoming CtDataEntity, the target DynamicObject
 * built from it and the target bill's entity type. It also holds a basedata version manager that
 * is created with each context, so a new one is in place unless a caller replaces it through the
 * setter.
 */
package kd.bos.service.ctbotp.save;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.ctbotp.CtDataEntity;
import kd.bos.service.ctbotp.convert.baseversion.CtBasedataVersionManager;

public class CtSingleSaveContext {
    private CtDataEntity ctDataEntity;

    /**
     * 目标单据
     */
    private DynamicObject dynamicObject;

    /**
     * 目标单据业务对象
     */
    private BillEntityType targetMainType;

    public DynamicObject getDynamicObject() {
        return dynamicObject;
    }

    public void setDynamicObject(DynamicObject dynamicObject) {
        this.dynamicObject = dynamicObject;
    }

    /**
     * Created eagerly, so the getter returns a non-null manager unless null is set explicitly.
     */
    private CtBasedataVersionManager basedataVersionManager = new CtBasedataVersionManager();

    public CtBasedataVersionManager getBasedataVersionManager() {
        return basedataVersionManager;
    }

    public void setBasedataVersionManager(CtBasedataVersionManager basedataVersionManager) {
        this.basedataVersionManager = basedataVersionManager;
    }

    public CtDataEntity getCtDataEntity() {
        return ctDataEntity;
    }

    public void setCtDataEntity(CtDataEntity ctDataEntity) {
        this.ctDataEntity = ctDataEntity;
    }

    public BillEntityType getTargetMainType() {
        return targetMainType;
    }

    public void setTargetMainType(BillEntityType targetMainType) {
        this.targetMainType = targetMainType;
    }
}
