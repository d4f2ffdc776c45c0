// Stand-in for the platform class of the same name (the host is not part of this module).
package kd.bos.service.operation;

import kd.bos.entity.operate.IEntityOperateService;

/**
 * One operation on an entity, as its metadata describes it. The subclass says what kind of
 * operation it is; the operation pipeline (OperationServiceHelper) runs it.
 */
public class EntityOperateService implements IEntityOperateService {

    private String operationKey;
    private String opName;

    public String getOperationKey() {
        return operationKey;
    }

    public void setOperationKey(String operationKey) {
        this.operationKey = operationKey;
    }

    public String getOpName() {
        return opName;
    }

    public void setOpName(String opName) {
        this.opName = opName;
    }
}
