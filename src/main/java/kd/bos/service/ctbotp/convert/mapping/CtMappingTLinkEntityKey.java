/*
 * Writes a fixed target-side linked entity key into the target field of every row it handles. The
 * key is supplied to the constructor or the setter, and the source rows, property maps and batch
 * manager are not read.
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
 * 关联实体标识（目标系统）
 */
public class CtMappingTLinkEntityKey extends CtMappingField implements ICtMappingLinkField{

    public String gettLinkEntityKey() {
        return tLinkEntityKey;
    }

    public void settLinkEntityKey(String tLinkEntityKey) {
        this.tLinkEntityKey = tLinkEntityKey;
    }

    /**
     * Read at call time, so setting it changes what later calls produce.
     */
    private String tLinkEntityKey;

    public CtMappingTLinkEntityKey(CtDataEntityField targetFieldProp, String tLinkEntityKey) {
        this.targetFieldProp = targetFieldProp;
        this.tLinkEntityKey = tLinkEntityKey;
    }

    /**
     * Returns the key unchanged, null included, while holding this instance's lock.
     */
    @Override
    public synchronized Object calcMapValue(Map<String, BaseDataPropInfo> baseDataPropInfoMap,
                                            Map<String, DynamicProperty> fldProperties,
                                            List<DynamicObject> sourceRows) {
        return  tLinkEntityKey;
    }

    /**
     * Wraps the key directly without String.valueOf, so a null key is passed through as null and
     * the written value matches what calcMapValue returns.
     */
    @Override
    public synchronized void calcAndMappingValue(Map<String, BaseDataPropInfo> baseDataPropInfoMap,
                                                 Map<String, DynamicProperty> fldProperties,
                                                 List<DynamicObject> sourceRows,
                                                 CtDataEntity activeRow,
                                                 CtBatchRequestManager batchRequestManager) {

        // 给目标实体赋值
        this.targetFieldProp.setValue(activeRow, CtDataEntityFieldValue.CreateSimpleValue(this.tLinkEntityKey));
    }


}
