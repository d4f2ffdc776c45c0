/*
 * Writes a fixed target document key into the target field of every row it handles. The key comes
 * from the constructor or the setter, and the source rows and other arguments play no part.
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
 * 目标单据标识
 */
public class CtMappingTEntityKey extends CtMappingField implements ICtMappingLinkField{

    public String gettEntityKey() {
        return tEntityKey;
    }

    public void settEntityKey(String tEntityKey) {
        this.tEntityKey = tEntityKey;
    }

    /**
     * Read at each call, so setter changes reach later mappings.
     */
    private String tEntityKey;

    public CtMappingTEntityKey(CtDataEntityField targetFieldProp, String tEntityKey) {
        this.targetFieldProp = targetFieldProp;
        this.tEntityKey = tEntityKey;
    }

    /**
     * Returns the key as stored, null included, while holding this instance's lock.
     */
    @Override
    public synchronized Object calcMapValue(Map<String, BaseDataPropInfo> baseDataPropInfoMap,
                                            Map<String, DynamicProperty> fldProperties,
                                            List<DynamicObject> sourceRows) {
        return tEntityKey;
    }

    /**
     * Unlike the tenant-code and account-id mappings, the key is wrapped without String.valueOf,
     * so a null key is written as null and both methods yield the same value.
     */
    @Override
    public synchronized void calcAndMappingValue(Map<String, BaseDataPropInfo> baseDataPropInfoMap,
                                                 Map<String, DynamicProperty> fldProperties,
                                                 List<DynamicObject> sourceRows,
                                                 CtDataEntity activeRow,
                                                 CtBatchRequestManager batchRequestManager) {

        // 给目标实体赋值
        this.targetFieldProp.setValue(activeRow, CtDataEntityFieldValue.CreateSimpleValue(this.tEntityKey));
    }


}
