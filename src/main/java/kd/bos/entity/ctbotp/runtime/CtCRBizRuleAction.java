package kd.bos.entity.ctbotp.runtime;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.formula.RowDataModel;

/**
 * A business rule action run on a source row during write-back (or on target rows during
 * conversion). Subclasses are created by class name.
 */
public abstract class CtCRBizRuleAction {
    private CtCRBizRuleContext context;
    private final Map<String, IDataEntityProperty> fieldProps = new HashMap<>();

    public void setContext(CtCRBizRuleContext context) {
        this.context = context;
    }

    protected CtCRBizRuleContext getContext() {
        return context;
    }

    public BillEntityType getMainType() {
        return context.getMainType();
    }

    /** Source fields the action reads or writes; they are loaded with the source rows. */
    public Map<String, IDataEntityProperty> getFieldProps() {
        return fieldProps;
    }

    /** Runs the write-back part when the action's own precondition holds. */
    public void doAction(RowDataModel rowDataModel, DynamicObject activeRow) {
        if (checkPreCondition(rowDataModel, activeRow)) {
            doWriteBack(rowDataModel, activeRow);
        }
    }

    public abstract boolean checkPreCondition(RowDataModel rowDataModel, DynamicObject activeRow);

    protected abstract void doWriteBack(RowDataModel rowDataModel, DynamicObject activeRow);

    protected abstract void doConvert(ExtendedDataEntitySet extDataSet, RowDataModel rowDataModel,
                                      ExtendedDataEntity[] extDataEntities);

    public abstract String getEntityKey();
}
