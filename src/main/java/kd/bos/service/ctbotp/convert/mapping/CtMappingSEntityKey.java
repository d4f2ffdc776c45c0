/*
 * Writes a fixed source entity key into the target link field. The key is given at construction
 * and can be changed through its setter. Both mapping methods ignore the source rows and the maps.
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
 * 转换源单据标识
 */
public class CtMappingSEntityKey extends CtMappingField implements ICtMappingLinkField{
    /**
     * Read on each call, so a change through setsEntityKey applies to every later mapping done by
     * this instance.
     */
    private String sEntityKey;

    public String getsEntityKey() {return sEntityKey;}

    public void setsEntityKey(String sEntityKey) {this.sEntityKey = sEntityKey;}

    public CtMappingSEntityKey(CtDataEntityField targetFieldProp, String sEntityKey)
    {
        this.targetFieldProp = targetFieldProp;
        this.sEntityKey = sEntityKey;
    }

    @Override
    public synchronized Object calcMapValue(Map<String, BaseDataPropInfo> baseDataPropInfoMap, Map<String,DynamicProperty> fldProperties, List<DynamicObject> sourceRows) {
        // Returns the current key, whatever the source rows.
        return sEntityKey;
    }

    @Override
    public synchronized void calcAndMappingValue(Map<String, BaseDataPropInfo> baseDataPropInfoMap,
                                            Map<String,DynamicProperty> fldProperties,
                                            List<DynamicObject> sourceRows,
                                            CtDataEntity activeRow,
                                            CtBatchRequestManager batchRequestManager) {
        // The key is passed without String.valueOf, unlike the rule id and account id mappings, so
        // a null key stays null.
        this.targetFieldProp.setValue(activeRow,CtDataEntityFieldValue.CreateSimpleValue(sEntityKey));
    }
}
