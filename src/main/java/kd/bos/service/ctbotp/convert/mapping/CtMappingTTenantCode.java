/*
 * Writes a fixed target tenant code into the target field of each row. The code comes from the
 * constructor or the setter, and nothing in the source rows or property maps changes it.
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
 * 目标租户code
 */
public class CtMappingTTenantCode extends CtMappingField implements ICtMappingLinkField{

    public String gettTenantCode() {
        return tTenantCode;
    }

    public void settTenantCode(String tTenantCode) {
        this.tTenantCode = tTenantCode;
    }

    /**
     * Read at each call, so a later setter call changes the results that follow.
     */
    private String tTenantCode;

    public CtMappingTTenantCode(CtDataEntityField targetFieldProp, String tTenantCode) {
        this.targetFieldProp = targetFieldProp;
        this.tTenantCode = tTenantCode;
    }

    /**
     * Returns the code as held, so a null code is returned as null.
     */
    @Override
    public synchronized Object calcMapValue(Map<String, BaseDataPropInfo> baseDataPropInfoMap,
                                            Map<String, DynamicProperty> fldProperties,
                                            List<DynamicObject> sourceRows) {
        return tTenantCode;
    }

    /**
     * String.valueOf returns a non-null code unchanged but turns null into the text "null", so the
     * written value differs from calcMapValue's result only for a null code.
     */
    @Override
    public synchronized void calcAndMappingValue(Map<String, BaseDataPropInfo> baseDataPropInfoMap,
                                                 Map<String, DynamicProperty> fldProperties,
                                                 List<DynamicObject> sourceRows,
                                                 CtDataEntity activeRow,
                                                 CtBatchRequestManager batchRequestManager) {

        // 给目标实体赋值
        this.targetFieldProp.setValue(activeRow, CtDataEntityFieldValue.CreateSimpleValue(String.valueOf(this.tTenantCode)));
    }


}
