/*
 * Writes a fixed account id into the target link field. The id is set at construction and can be
 * changed through the setter. The source rows are ignored by both mapping methods.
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

public class CtMappingSAccountId extends CtMappingField implements ICtMappingLinkField {
    /**
     * Read on each call, so a value set through setsAccountId applies to every later mapping done
     * by this instance.
     */
    private String sAccountId;

    public String getsAccountId() {return sAccountId;}

    public void setsAccountId(String sAccountId) {this.sAccountId = sAccountId;}

    public CtMappingSAccountId(CtDataEntityField targetFieldProp, String sAccountId)
    {
        this.targetFieldProp = targetFieldProp;
        this.sAccountId = sAccountId;
    }

    @Override
    public synchronized Object calcMapValue(Map<String, BaseDataPropInfo> baseDataPropInfoMap, Map<String,DynamicProperty> fldProperties, List<DynamicObject> sourceRows) {
        // Returns the current id, whatever the source rows.
        return sAccountId;
    }

    @Override
    public synchronized void calcAndMappingValue(Map<String, BaseDataPropInfo> baseDataPropInfoMap,
                                            Map<String,DynamicProperty> fldProperties,
                                            List<DynamicObject> sourceRows,
                                            CtDataEntity activeRow,
                                                 CtBatchRequestManager batchRequestManager) {
        // String.valueOf writes a null id as the text "null" rather than an empty value.
        this.targetFieldProp.setValue(activeRow,CtDataEntityFieldValue.CreateSimpleValue(String.valueOf(sAccountId)));
    }
}
