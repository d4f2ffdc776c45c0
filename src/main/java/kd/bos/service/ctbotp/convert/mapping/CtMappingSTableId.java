/*
 * Writes a fixed source table id into the target field of each row. The id is set once in the
 * constructor and has no setter, and the source rows and other arguments are not consulted.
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
 * 来源表id
 */
public class CtMappingSTableId extends CtMappingField implements ICtMappingLinkField {

    /**
     * Assigned only in the constructor and may hold null.
     */
    private Long tableId;

    public CtMappingSTableId(CtDataEntityField targetFieldProp, Long tableId) {
        this.targetFieldProp = targetFieldProp;
        this.tableId = tableId;
    }

    /**
     * Returns the id as a Long, while the target row receives its text form instead.
     */
    @Override
    public synchronized Object calcMapValue(Map<String, BaseDataPropInfo> baseDataPropInfoMap,
                                            Map<String, DynamicProperty> fldProperties,
                                            List<DynamicObject> sourceRows) {
        return tableId;
    }

    /**
     * The id is converted with String.valueOf, so 42 is written as "42" and null as "null".
     */
    @Override
    public synchronized void calcAndMappingValue(Map<String, BaseDataPropInfo> baseDataPropInfoMap,
                                                 Map<String, DynamicProperty> fldProperties,
                                                 List<DynamicObject> sourceRows,
                                                 CtDataEntity activeRow,
                                                 CtBatchRequestManager batchRequestManager)
    {

        // 给目标实体赋值
        this.targetFieldProp.setValue(activeRow, CtDataEntityFieldValue.CreateSimpleValue(String.valueOf(this.tableId)));
    }


}
