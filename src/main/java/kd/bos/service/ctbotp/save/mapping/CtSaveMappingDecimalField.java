/*
 * Turns numeric text into a BigDecimal and queues it, with its row and target property, on the
 * batch manager's decimal-scale batch instead of writing it directly.
 */
package kd.bos.service.ctbotp.save.mapping;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ctbotp.CtDataEntityFieldValue;
import kd.bos.service.ctbotp.save.batchrequest.CtSaveBatchRequestManager;
import kd.bos.service.ctbotp.save.batchrequest.CtSaveDecimalFieldSetValueRequest;

/**
 * 数值字段，字段属性类型为BigDecimal
 */
public class CtSaveMappingDecimalField extends CtSaveMappingField {

    /**
     * 数值类型取值，交给批量精度处理
     *
     * @param activeRow            当前行
     * @param mapValue             字段值
     * @param batchRequestManager  批量请求管理器
     */
    @Override
    public synchronized void calcAndMappingValue(DynamicObject activeRow, CtDataEntityFieldValue mapValue, CtSaveBatchRequestManager batchRequestManager) {
        // Blank input queues nothing and leaves the field as it is.
        if (null == mapValue || StringUtils.isBlank(mapValue.getValue())) {
            return;
        }
        // Text that is not a valid decimal makes the BigDecimal constructor throw
        // NumberFormatException out of this method.
        BigDecimal fieldValue = new BigDecimal(mapValue.getValue());
        CtSaveDecimalFieldSetValueRequest newRequest = new CtSaveDecimalFieldSetValueRequest();
        newRequest.setTargetFieldProp(this.targetFieldProp);
        newRequest.setActiveRow(activeRow);
        newRequest.setOldValue(fieldValue);
        batchRequestManager.getBatchSetDecimalScale().getRequests().add(newRequest);
    }
    
}
