// Stand-in for the platform class of the same name (the host is not part of this module).
package kd.bos.entity.validate;

import kd.bos.entity.operate.result.OperateErrorInfo;

/** An error found by a validation, for one bill (and row). */
public class ValidationErrorInfo extends OperateErrorInfo {

    private String billNo;
    private int dataEntityIndex;
    private int rowIndex;

    public ValidationErrorInfo() {
    }

    public ValidationErrorInfo(String billNo, Object pkValue, int dataEntityIndex, int rowIndex, String errorCode,
            String title, String message, ErrorLevel level) {
        super(errorCode, level, pkValue);
        this.billNo = billNo;
        this.dataEntityIndex = dataEntityIndex;
        this.rowIndex = rowIndex;
        setTitle(title);
        setMessage(message);
    }

    public String getBillNo() {
        return billNo;
    }

    public int getDataEntityIndex() {
        return dataEntityIndex;
    }

    public int getRowIndex() {
        return rowIndex;
    }
}
