/*
 * Supplies a fixed value that ignores the row data and any replacement callback, declares no
 * variables and never asks for batch preloading.
 */
package kd.bos.service.ctbotp.track.getvaluemode;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.formula.RowDataModel;

/**
 * 常量取值对象
 */
public class CtGetConstValue implements ICtGetValueMode {
    private Object constValue;

    public CtGetConstValue(Object constValue) {
        this.constValue = constValue;
    }

    @Override
    public Object getValue(RowDataModel rowDataModel) {
        return constValue;
    }

    @Override
    public Object getValue(RowDataModel rowDataModel, CtReplaceVerValue replaceFunc) {
        return constValue;
    }

    @Override
    public List<CtFieldVariable> getVars() {
        // A fresh empty list is returned on each call, so a caller that adds to it changes nothing
        // here.
        return new ArrayList<>();
    }

    @Override
    public boolean batchPreCall(RowDataModel rowDataModel) {
        return false;
    }

    @Override
    public boolean batchPreCall(RowDataModel rowDataModel, CtReplaceVerValue replaceFunc) {
        return false;
    }
}
