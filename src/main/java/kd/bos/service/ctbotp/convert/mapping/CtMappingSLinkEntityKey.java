/*
 * Writes a fixed source-side linked entity key, given at construction, into the target field. Both
 * calculation methods ignore the source rows, property maps and batch manager, so every target row
 * gets the same key.
 */
package kd.bos.service.ctbotp.convert.mapping;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.ctbotp.BaseDataPropInfo;
import kd.bos.entity.ctbotp.CtDataEntity;
import kd.bos.entity.ctbotp.CtDataEntityField;
import kd.bos.entity.ctbotp.CtDataEntityFieldValue;
import kd.bos.service.ctbotp.convert.batchrequest.CtBatchRequestManager;

/**
 * 关联实体标识（来源系统）
 */
public class CtMappingSLinkEntityKey extends CtMappingField implements ICtMappingLinkField{

    public String getsLinkEntityKey() {
        return sLinkEntityKey;
    }

    public void setsLinkEntityKey(String sLinkEntityKey) {
        this.sLinkEntityKey = sLinkEntityKey;
    }

    /**
     * The constructor and the setter both assign it, and both calculation methods read it at call
     * time, so a setter call changes the values produced afterwards.
     */
    private String sLinkEntityKey;

    public CtMappingSLinkEntityKey(CtDataEntityField targetFieldProp, String sLinkEntityKey) {
        this.targetFieldProp = targetFieldProp;
        this.sLinkEntityKey = sLinkEntityKey;
    }

    /**
     * Returns the stored key unchanged, null included, while holding this instance's lock, as
     * calcAndMappingValue does.
     */
    @Override
    public synchronized Object calcMapValue(Map<String, BaseDataPropInfo> baseDataPropInfoMap,
                                            Map<String, DynamicProperty> fldProperties,
                                            List<DynamicObject> sourceRows) {
        return sLinkEntityKey;
    }

    /**
     * Wraps the key as a simple value without converting it, so a null key is passed through as
     * null rather than as text.
     */
    @Override
    public synchronized void calcAndMappingValue(Map<String, BaseDataPropInfo> baseDataPropInfoMap,
                                                 Map<String, DynamicProperty> fldProperties,
                                                 List<DynamicObject> sourceRows,
                                                 CtDataEntity activeRow,
                                                 CtBatchRequestManager batchRequestManager) {

        // 给目标实体赋值
        this.targetFieldProp.setValue(activeRow, CtDataEntityFieldValue.CreateSimpleValue(this.sLinkEntityKey));
    }



}
