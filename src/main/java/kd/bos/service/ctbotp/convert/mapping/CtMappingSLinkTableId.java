/*
 * Writes a fixed source-side link table id, given at construction, into the target field of each
 * row it is applied to. The source rows and other inputs are ignored. calcMapValue yields the id
 * as a Long, while the written value is its decimal text.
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
 * @说明 来源单据的ID
 */
public class CtMappingSLinkTableId extends CtMappingField implements ICtMappingLinkField {

    public Long getsLinktableId() {
        return sLinktableId;
    }

    public void setsLinktableId(Long sLinktableId) {
        this.sLinktableId = sLinktableId;
    }

    /**
     * Nullable Long that is read on every call, so changing it through the setter affects later
     * mappings.
     */
    private Long sLinktableId;

    public CtMappingSLinkTableId(CtDataEntityField targetFieldProp, Long sLinktableId) {
        this.targetFieldProp = targetFieldProp;
        this.sLinktableId = sLinktableId;
    }

    /**
     * Returns the Long as stored, with no conversion to text.
     */
    @Override
    public synchronized Object calcMapValue(Map<String, BaseDataPropInfo> baseDataPropInfoMap,
                                            Map<String, DynamicProperty> fldProperties,
                                            List<DynamicObject> sourceRows) {
        return sLinktableId;
    }

    /**
     * String.valueOf turns the id into text, so 1001 becomes "1001", and a null id becomes the
     * four-letter text "null" rather than an empty value.
     */
    @Override
    public synchronized void calcAndMappingValue(Map<String, BaseDataPropInfo> baseDataPropInfoMap,
                                                 Map<String, DynamicProperty> fldProperties,
                                                 List<DynamicObject> sourceRows,
                                                 CtDataEntity activeRow,
                                                 CtBatchRequestManager batchRequestManager) {

        // 给目标实体赋值
        this.targetFieldProp.setValue(activeRow, CtDataEntityFieldValue.CreateSimpleValue(String.valueOf(this.sLinktableId)));
    }


}
