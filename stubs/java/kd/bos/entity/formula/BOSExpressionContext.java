// Stand-in for the platform class of the same name (the host is not part of this module).
package kd.bos.entity.formula;

import java.util.Map;

import kd.bos.entity.function.BatchFuncRunParam;

/** An expression context reading variables from a row model; keeps the results of batch calls. */
public abstract class BOSExpressionContext implements ExpressionContext {

    private RowDataModel rowDataModel;
    private Map<BatchFuncRunParam, Object> batchRunResult;

    public BOSExpressionContext(RowDataModel rowDataModel) {
        this.rowDataModel = rowDataModel;
    }

    public RowDataModel getRowDataModel() {
        return rowDataModel;
    }

    public void setRowDataModel(RowDataModel rowDataModel) {
        this.rowDataModel = rowDataModel;
    }

    public Map<BatchFuncRunParam, Object> getBatchRunResult() {
        return batchRunResult;
    }

    public void setBatchRunResult(Map<BatchFuncRunParam, Object> batchRunResult) {
        this.batchRunResult = batchRunResult;
    }

    @Override
    public Boolean tryGetValue(String var, OutValue<Object> value) {
        if (rowDataModel == null) {
            return Boolean.FALSE;
        }
        value.set(rowDataModel.getValue(var));
        return Boolean.TRUE;
    }
}
