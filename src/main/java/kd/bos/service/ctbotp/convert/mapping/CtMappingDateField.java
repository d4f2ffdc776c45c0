/*
 * Maps a date target field. It computes the mapped value through the inherited union mode. A blank
 * result clears the target, and any other value is formatted as 24-hour date-time text with
 * seconds and written as a simple value.
 */
package kd.bos.service.ctbotp.convert.mapping;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ctbotp.BaseDataPropInfo;
import kd.bos.entity.ctbotp.CtDataEntity;
import kd.bos.entity.ctbotp.CtDataEntityFieldValue;
import kd.bos.service.ctbotp.convert.batchrequest.CtBatchRequestManager;

/**
 * 日期型动态属性
 */
public class CtMappingDateField extends CtMappingField {
    @Override
    public synchronized void calcAndMappingValue(Map<String, BaseDataPropInfo> baseDataPropInfoMap, Map<String, DynamicProperty> fldProperties, List<DynamicObject> sourceRows, CtDataEntity activeRow, CtBatchRequestManager batchRequestManager) {
        Object mapValue = this.calcMapValue(baseDataPropInfoMap, fldProperties, sourceRows);
        // A value judged blank is written as a null simple value, which clears the target field
        // instead of formatting it.
        if(StringUtils.isBlank(mapValue)){
            targetFieldProp.setValue(activeRow, CtDataEntityFieldValue.CreateSimpleValue(null));
        }else {
            // A new formatter is created on each call; format accepts a Date or a Number of epoch
            // milliseconds, and throws IllegalArgumentException for anything else. The pattern
            // keeps seconds and drops milliseconds.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String dateString = sdf.format(mapValue);
            targetFieldProp.setValue(activeRow, CtDataEntityFieldValue.CreateSimpleValue(dateString));
        }
    }
}
