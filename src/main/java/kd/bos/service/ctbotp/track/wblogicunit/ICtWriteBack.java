/*
 * Defines a write-back strategy that applies a quantity or value to a row data model, plus a
 * factory that maps each write-back type to one implementation. Callers set the field value type
 * or its converter on an instance before writing back; the context-based doWriteBack does nothing
 * unless an implementation overrides it.
 */
package kd.bos.service.ctbotp.track.wblogicunit;

import java.math.BigDecimal;

import kd.bos.entity.ctbotp.runtime.CtWriteBackType;
import kd.bos.entity.formula.RowDataModel;
import kd.bos.service.ctbotp.track.CtWriteBackContext;
import kd.bos.service.ctbotp.track.bizentity.CtWSRow;
import kd.bos.service.ctbotp.track.getvaluemode.CtFieldValueTypeConvert;
import kd.bos.service.ctbotp.track.helper.CtWRuleItemCompiler;

public interface ICtWriteBack {

    public void setFieldValueType(Class<?> type);

    public void setFieldValueTypeConvert(CtFieldValueTypeConvert ftype);

    @Deprecated
    public void doWriteBack(RowDataModel row, String rowKey, BigDecimal decQty, Object value, int amtDecimal);

    public default void doWriteBack(CtWriteBackContext writebackContext, CtWRuleItemCompiler ruleItemCompiler, RowDataModel rowModel, CtWSRow wsRow, int amtDecimal) {}

    /**
     * Builds a new instance on every call; for any type other than Add, Lessen or Cover the
     * variable is never assigned and null is returned.
     */
    public static ICtWriteBack create(CtWriteBackType writeBackType) {
        ICtWriteBack writeBack = null;
        switch (writeBackType) {
            case Add:
                writeBack = new CtWriteBackAdd();
                break;
            case Lessen:
                writeBack = new CtWriteBackLessen();
                break;
            case Cover:
                writeBack = new CtWriteBackCover();
                break;
            default:
                break;
        }
        return writeBack;
    }

}
