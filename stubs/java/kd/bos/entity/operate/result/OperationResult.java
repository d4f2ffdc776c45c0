// Stand-in for the platform class of the same name (the host is not part of this module).
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.validate.ValidationErrorInfo;

/** Outcome of an operation: the ids it succeeded on and the errors it met. */
public class OperationResult {

    private boolean success = true;
    private String message;
    private String operateKey;
    private List<Object> successPkIds = new ArrayList<>();
    private List<IOperateInfo> errorInfos = new ArrayList<>();
    private List<IOperateInfo> validateErrors = new ArrayList<>();

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public void setOperateKey(String operateKey) {
        this.operateKey = operateKey;
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    public void setSuccessPkIds(List<Object> successPkIds) {
        this.successPkIds = successPkIds;
    }

    /** Validation errors go to the validate list, the others to the error list. */
    public void addErrorInfo(IOperateInfo info) {
        if (info instanceof ValidationErrorInfo) {
            validateErrors.add(info);
        } else {
            errorInfos.add(info);
        }
    }

    public List<IOperateInfo> getAllErrorOrValidateInfo() {
        List<IOperateInfo> all = new ArrayList<>(errorInfos);
        all.addAll(validateErrors);
        return all;
    }
}
