// Stand-in for the platform class of the same name (the host is not part of this module).
package kd.bos.entity.operate;

/** Context of a running operation. */
public class OperationContext {

    private final OperateLog operateLog;

    public OperationContext(OperateLog operateLog) {
        this.operateLog = operateLog;
    }

    public OperateLog getOperateLog() {
        return operateLog;
    }
}
