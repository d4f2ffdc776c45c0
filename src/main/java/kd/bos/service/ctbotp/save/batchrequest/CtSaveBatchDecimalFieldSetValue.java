/*
 * Rounds decimal target values before they are written. batchDo groups the collected requests by
 * target DecimalProp, then handles each field once: it makes one scale handler for the field, asks
 * it for a scale per active row, and rounds each old value to that scale with the property's
 * rounding mode. Each request then gets the rounded value as its new value and writes it.
 */
package kd.bos.service.ctbotp.save.batchrequest;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.BillEntityType;
import kd.bos.entity.property.DecimalProp;
import kd.bos.service.ctbotp.convert.getscale.ICtGetScale;

public class CtSaveBatchDecimalFieldSetValue {
    private BillEntityType mainType;
    private List<CtSaveDecimalFieldSetValueRequest> requests = new ArrayList();

    public CtSaveBatchDecimalFieldSetValue(BillEntityType mainType) {
        this.mainType = mainType;
    }

    public BillEntityType getMainType() {
        return mainType;
    }

    public List<CtSaveDecimalFieldSetValueRequest> getRequests() {
        return requests;
    }
   
    public void batchDo() {
        // Grouping lets one scale handler serve every request on a field, instead of making one
        // per request; it depends on DecimalProp's equals and hashCode.
        Map<DecimalProp, List<CtSaveDecimalFieldSetValueRequest>> fields = new HashMap<>();
        for (CtSaveDecimalFieldSetValueRequest request : requests) {
            DecimalProp field = request.getTargetFieldProp();
            if (!fields.containsKey(field)) {
                fields.put(field, new ArrayList<>());
            }
            fields.get(field).add(request);
        }

        for (Map.Entry<DecimalProp, List<CtSaveDecimalFieldSetValueRequest>> entry : fields
            .entrySet()) {
            setOneFieldScale(entry.getKey(), entry.getValue());
        }
    }

    private void setOneFieldScale(DecimalProp prop,
        List<CtSaveDecimalFieldSetValueRequest> requests) {

        // 获取一个获取精度的句柄
        ICtGetScale getScaleHandler = ICtGetScale.create(mainType, prop);

        for (CtSaveDecimalFieldSetValueRequest request : requests) {
            // setScale is called on the old value directly, so each request must carry a non-null
            // old value.
            BigDecimal fldValue =  request.getOldValue();
            int scale = getScaleHandler.getScale(request.getActiveRow());
            // For example, if the scale for the row is 2 and the property's mode is HALF_UP, 1.235
            // becomes 1.24.
            fldValue = fldValue.setScale(scale, prop.getRoundingMode());
            
            request.setNewValue(fldValue);
            // setValue writes the new value, so it is set first.
            request.setValue();
        }
    }
}
