/*
 * Parses date-time text into a Date and writes it onto the row, failing the save with a business
 * exception when the text does not parse.
 */
package kd.bos.service.ctbotp.save.mapping;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ctbotp.CtDataEntityField;
import kd.bos.entity.ctbotp.CtDataEntityFieldValue;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.ctbotp.save.CtSaveContext;
import kd.bos.service.ctbotp.save.batchrequest.CtSaveBatchRequestManager;

import org.apache.commons.lang3.time.DateUtils;

/**
 * DateTime类型字段，字段属性类型为Date
 */
public class CtSaveMappingDateTimeField extends CtSaveMappingField {
    /**
     * Resource project name passed to ResManager when loading the localized error message.
     */
    private static final String BOS_MSERVICE_BOTP = "bos-mservice-ctbotp";
    private Log log = LogFactory.getLog(CtSaveMappingDateTimeField.class);

    /**
     * initialize stores the target only here, and getTargetFieldProp returns this field.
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
     * 日期取值，解析失败时抛出业务异常
     *
     * @param activeRow            当前行
     * @param value                字段值
     * @param batchRequestManager  批量请求管理器
     */
    @Override
    public synchronized void calcAndMappingValue(DynamicObject activeRow, CtDataEntityFieldValue value, CtSaveBatchRequestManager batchRequestManager) {
        // Null or blank input writes nothing and raises no error.
        if (value == null || StringUtils.isBlank(value.getValue())) {
            return;
        }
        Date date;
        try {
            // Text must match yyyy-MM-dd HH:mm:ss, so a value with only a date part fails.
            date = DateUtils.parseDate(value.getValue(), new String[]{"yyyy-MM-dd HH:mm:ss"});
            targetFieldProperty.setValueFast(activeRow, date);
        } catch (Exception e) {
            log.error(e);
            throw new KDBizException(ResManager.loadKDString("日期转换异常。", "CtSaveMappingDateTimeField_1", BOS_MSERVICE_BOTP, new Object[0]));
        }
    }
    
}
