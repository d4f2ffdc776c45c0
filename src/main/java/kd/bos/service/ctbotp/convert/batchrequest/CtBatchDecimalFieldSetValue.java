/*
 * Collects decimal field requests for one bill type, which is fixed at construction and exposed
 * through getMainType. Callers fill the live list returned by getRequests.
 */
package kd.bos.service.ctbotp.convert.batchrequest;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.BillEntityType;
import kd.bos.entity.property.DecimalProp;
import kd.bos.service.ctbotp.convert.getscale.ICtGetScale;

public class CtBatchDecimalFieldSetValue {
    private BillEntityType mainType;
    // 本批次要设置的值
    private List<CtDecimalFieldSetValueRequest> requests = new ArrayList<>();

    public CtBatchDecimalFieldSetValue(BillEntityType mainType) {
        this.mainType = mainType;
    }

    public BillEntityType getMainType() {
        return mainType;
    }

    public List<CtDecimalFieldSetValueRequest> getRequests() {
        return requests;
    }

    public void batchDo() {
    }

    /**
     * Builds the scale getter for one decimal property from mainType, then reads each given
     * request's old value.
     */
    private void setOneFieldScale(DecimalProp prop, List<CtDecimalFieldSetValueRequest> requests) {
        ICtGetScale.create(mainType, prop);
        for (CtDecimalFieldSetValueRequest request : requests) {
            request.getOldValue();
        }
    }
}
