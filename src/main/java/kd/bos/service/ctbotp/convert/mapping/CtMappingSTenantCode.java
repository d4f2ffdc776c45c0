/*
 * Writes a fixed source tenant code into the target field of every row it is applied to. The code
 * comes from the constructor or the setter, and none of the source rows or property maps affect
 * it.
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
 * @说明 来源租户code
 */
public class CtMappingSTenantCode extends CtMappingField implements ICtMappingLinkField {

    public String getsTenantCode() {
        return sTenantCode;
    }

    public void setsTenantCode(String sTenantCode) {
        this.sTenantCode = sTenantCode;
    }

    /**
     * Read on each call, so a setter call changes later results.
     */
    private String sTenantCode;

    public CtMappingSTenantCode(CtDataEntityField targetFieldProp, String sTenantCode) {
        this.targetFieldProp = targetFieldProp;
        this.sTenantCode = sTenantCode;
    }

    /**
     * Returns the code as stored, so a null code stays null here.
     */
    @Override
    public synchronized Object calcMapValue(Map<String, BaseDataPropInfo> baseDataPropInfoMap,
                                            Map<String, DynamicProperty> fldProperties,
                                            List<DynamicObject> sourceRows) {
        return sTenantCode;
    }

    /**
     * String.valueOf leaves a non-null code unchanged but turns null into the text "null", so the
     * written value and calcMapValue's result differ only for a null code.
     */
    @Override
    public synchronized void calcAndMappingValue(Map<String, BaseDataPropInfo> baseDataPropInfoMap,
                                                 Map<String, DynamicProperty> fldProperties,
                                                 List<DynamicObject> sourceRows,
                                                 CtDataEntity activeRow,
                                                 CtBatchRequestManager batchRequestManager) {

        // 给目标实体赋值
        this.targetFieldProp.setValue(activeRow, CtDataEntityFieldValue.CreateSimpleValue(String.valueOf(this.sTenantCode)));
    }


}
