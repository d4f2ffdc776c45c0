/*
 * Parses date text into a Date and writes it onto the row. A parse failure is only logged, so the
 * save goes on with the field unchanged.
 */
package kd.bos.service.ctbotp.save.mapping;

import java.text.ParseException;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ctbotp.CtDataEntityField;
import kd.bos.entity.ctbotp.CtDataEntityFieldValue;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.ctbotp.save.CtSaveContext;
import kd.bos.service.ctbotp.save.batchrequest.CtSaveBatchRequestManager;

import org.apache.commons.lang3.time.DateUtils;

/**
 * 日期类型字段，字段属性类型为Date
 */
public class CtSaveMappingDateField extends CtSaveMappingField {
    private Log log = LogFactory.getLog(CtSaveMappingDateField.class);
    
    /**
     * Separate copy of the target property; initialize sets only this one, and getTargetFieldProp
     * returns it instead of the inherited field.
     */
    protected DynamicProperty targetFieldProperty;

    @Override
    public DynamicProperty getTargetFieldProp() {
        return targetFieldProperty;
    }
    
    @Override
    public void initialize(CtSaveContext ctSingleSaveContext, CtDataEntityField ctDataEntityField, DynamicProperty fieldProp) {
        this.targetFieldProperty = fieldProp;
    }
    
    /**
     * 日期取值，解析失败时只记录日志
     *
     * @param activeRow            当前行
     * @param value                字段值
     * @param batchRequestManager  批量请求管理器
     */
    @Override
    public synchronized void calcAndMappingValue(DynamicObject activeRow, CtDataEntityFieldValue value, CtSaveBatchRequestManager batchRequestManager) {
        // A null or blank value leaves the target field as it is.
        if (value == null || StringUtils.isBlank(value.getValue())) {
            return;
        }
        Date date;
        try {
            // Only the pattern yyyy-MM-dd HH:mm:ss is tried, so text holding just the date part
            // fails to parse.
            date = DateUtils.parseDate(value.getValue(), new String[]{"yyyy-MM-dd HH:mm:ss"});
            targetFieldProperty.setValueFast(activeRow, date);
        } catch (ParseException e) {
            // The exception is logged and swallowed, and nothing is written for this row.
            log.error(e);
        }
    }
    
}
