// Stand-in for the platform class of the same name (the host is not part of this module).
package kd.bos.facade.entity;

import java.util.Map;

import kd.bos.facade.FacadeResult;

/**
 * Hooks the operation pipeline calls on the facades an operation names, in this order:
 * afterInitialize, afterPreparePropertys, beforeDoExecute, beforeCallOperationTransaction,
 * beforeExecuteOperate, afterUpdateBillStatus, afterExecuteOperate, callOperation,
 * afterCommit or afterRollback, afterRelease. A null answer counts as success.
 */
public interface IEntityLifecycleFacade {

    default FacadeResult afterInitialize(Map<String, Object> params) {
        return null;
    }

    default FacadeResult afterPreparePropertys(Map<String, Object> params) {
        return null;
    }

    default FacadeResult beforeDoExecute(Map<String, Object> params) {
        return null;
    }

    default FacadeResult beforeCallOperationTransaction(Map<String, Object> params) {
        return null;
    }

    default FacadeResult beforeExecuteOperate(Map<String, Object> params) {
        return null;
    }

    default FacadeResult afterUpdateBillStatus(Map<String, Object> params) {
        return null;
    }

    default FacadeResult afterExecuteOperate(Map<String, Object> params) {
        return null;
    }

    default FacadeResult callOperation(Map<String, Object> params) {
        return null;
    }

    default FacadeResult afterCommit(Map<String, Object> params) {
        return null;
    }

    default FacadeResult afterRollback(Map<String, Object> params) {
        return null;
    }

    default FacadeResult afterRelease() {
        return null;
    }
}
