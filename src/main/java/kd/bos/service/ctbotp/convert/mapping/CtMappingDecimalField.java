/*
 * Maps a numeric target field. A null mapped value clears the target, and any other value is
 * written as its string form, so numeric precision is kept as the value's own text.
 */
package kd.bos.service.ctbotp.convert.mapping;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.ctbotp.BaseDataPropInfo;
import kd.bos.entity.ctbotp.CtDataEntity;
import kd.bos.entity.ctbotp.CtDataEntityFieldValue;
import kd.bos.service.ctbotp.convert.batchrequest.CtBatchRequestManager;

/**
 * 数字型动态属性
 */
public class CtMappingDecimalField extends CtMappingField {

    @Override
    public synchronized void calcAndMappingValue(Map<String, BaseDataPropInfo> baseDataPropInfoMap, Map<String, DynamicProperty> fldProperties, List<DynamicObject> sourceRows, CtDataEntity activeRow, CtBatchRequestManager batchRequestManager) {
        Object mapValue = this.calcMapValue(baseDataPropInfoMap, fldProperties, sourceRows);
        // Unlike the control-field mapping, which substitutes zero, a null value here leaves the
        // target empty.
        if (mapValue == null) {
            targetFieldProp.setValue(activeRow, CtDataEntityFieldValue.CreateSimpleValue(null));
        }else {
            // The value is passed as text, so a BigDecimal of 1.50 is written as "1.50" with its
            // scale kept.
            targetFieldProp.setValue(activeRow, CtDataEntityFieldValue.CreateSimpleValue(String.valueOf(mapValue)));
        }
    }
}
