package kd.bos.service.ctbotp.track.getvaluemode;

import kd.bos.entity.formula.RowDataModel;

/**
 * 获取值替换接口
 *
 */
public interface CtReplaceVerValue {
    /**
     * 替换值
     *
     * @param rowDataModel 数据包
     * @param var          变量
     * @param oldValue     原值
     * @return 替换后的值
     */
    default Object replace(RowDataModel rowDataModel, String var, Object oldValue) {
        // The default returns the value unchanged, so an empty anonymous implementation acts as a
        // pass-through.
        return oldValue;
    }
}
