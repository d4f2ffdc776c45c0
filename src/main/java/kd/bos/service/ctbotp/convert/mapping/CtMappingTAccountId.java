/*
 * Writes a fixed target account set id, held as a string, into the target field of each row. The
 * id is given to the constructor or the setter, and the source rows, property maps and batch
 * manager are ignored.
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
 * 目标账套id
 */
public class CtMappingTAccountId extends CtMappingField implements ICtMappingLinkField{

    public String gettAccountId() {
        return tAccountId;
    }

    public void settAccountId(String tAccountId) {
        this.tAccountId = tAccountId;
    }

    /**
     * Stored as text rather than as a number, and read on every call.
     */
    private String tAccountId;

    public CtMappingTAccountId(CtDataEntityField targetFieldProp, String tAccountId) {
        this.targetFieldProp = targetFieldProp;
        this.tAccountId = tAccountId;
    }

    /**
     * Returns the stored string, null included.
     */
    @Override
    public synchronized Object calcMapValue(Map<String, BaseDataPropInfo> baseDataPropInfoMap,
                                            Map<String, DynamicProperty> fldProperties,
                                            List<DynamicObject> sourceRows) {
        return tAccountId;
    }

    /**
     * String.valueOf keeps a non-null id as it is and writes the text "null" for a null id,
     * whereas calcMapValue returns null itself.
     */
    @Override
    public synchronized void calcAndMappingValue(Map<String, BaseDataPropInfo> baseDataPropInfoMap,
                                                 Map<String, DynamicProperty> fldProperties,
                                                 List<DynamicObject> sourceRows,
                                                 CtDataEntity activeRow,
                                                 CtBatchRequestManager batchRequestManager) {

        // 给目标实体赋值
        this.targetFieldProp.setValue(activeRow, CtDataEntityFieldValue.CreateSimpleValue(String.valueOf(this.tAccountId)));
    }


}
