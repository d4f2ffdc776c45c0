/*
 * Expression context that reads formula variables from the current row and applies the replacement
 * callback to each raw value. The no-argument constructor leaves both the row and the callback
 * unset, so setRowDataModel and setReplaceFunc must be called before tryGetValue.
 */
package kd.bos.service.ctbotp.track.getvaluemode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.formula.BOSExpressionContext;
import kd.bos.entity.formula.OutValue;
import kd.bos.entity.formula.RowDataModel;

/**
 * 上下文
 */
public class CtWBExpressionContext extends BOSExpressionContext {
    CtReplaceVerValue replaceFunc;

    public CtReplaceVerValue getReplaceFunc() {
        return replaceFunc;
    }

    public void setReplaceFunc(CtReplaceVerValue replaceFunc) {
        this.replaceFunc = replaceFunc;
    }

    public CtWBExpressionContext() {
        super(null);
    }

    public CtWBExpressionContext(RowDataModel rowDataModel, CtReplaceVerValue replaceFunc) {
        super(rowDataModel);
        this.replaceFunc = replaceFunc;
    }

    public Boolean tryGetValue(String key, OutValue<Object> value) {
        Object fldValue = getRowDataModel().getValue(key);
        fldValue = replaceFunc.replace(getRowDataModel(), key, fldValue);
        // Referenced data objects are reduced to their primary key value before they reach the
        // formula.
        if (fldValue instanceof DynamicObject) {
            fldValue = ((DynamicObject) fldValue).getPkValue();
        }
        value.set(fldValue);
        // Reports success for every key, even when the value read is null.
        return Boolean.TRUE;
    }
}
