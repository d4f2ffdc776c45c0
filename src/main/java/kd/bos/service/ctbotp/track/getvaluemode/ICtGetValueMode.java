package kd.bos.service.ctbotp.track.getvaluemode;

import java.util.List;

import kd.bos.entity.formula.RowDataModel;

/**
 * 取值方式接口
 */
public interface ICtGetValueMode {

    /**
     * In the implementations here, this overload reads values with no replacement applied.
     */
    Object getValue(RowDataModel rowDataModel);

    /**
     * 预编译取值，可以批次预加载数据
     *
     * @param rowDataModel 数据包
     */
    boolean batchPreCall(RowDataModel rowDataModel);

    Object getValue(RowDataModel rowDataModel, CtReplaceVerValue replaceFunc);

    /**
     * 预编译取值，可以批次预加载数据
     *
     * @param rowDataModel 数据包
     * @param replaceFunc 替换取值
     */
    boolean batchPreCall(RowDataModel rowDataModel, CtReplaceVerValue replaceFunc);

    /**
     * Each variable the mode reads from the row, with its resolved property. This is empty for a
     * constant.
     */
    List<CtFieldVariable> getVars();

}
