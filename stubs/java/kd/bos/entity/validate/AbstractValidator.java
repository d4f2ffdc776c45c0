// Stand-in for the platform class of the same name (the host is not part of this module).
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.entity.ExtendedDataEntity;

/**
 * A check run by an operation on its bills. The pipeline calls {@link #initialize} and then
 * {@link #validate()}; errors added here refuse the bills they name.
 */
public abstract class AbstractValidator {

    protected String entityKey;
    private String operationName;
    private Map<String, Object> validation;
    private ValidateContext validateContext;
    private ExtendedDataEntity[] dataEntities;
    private final List<ValidationErrorInfo> errors = new ArrayList<>();

    public abstract void validate();

    public void initialize(ValidateContext context, String operationName, Map<String, Object> validation,
            ExtendedDataEntity[] dataEntities) {
        this.validateContext = context;
        this.entityKey = context.getBillEntityType().getName();
        this.operationName = operationName;
        this.validation = validation;
        this.dataEntities = dataEntities;
    }

    public ValidateContext getValidateContext() {
        return validateContext;
    }

    public String getOperationName() {
        return operationName;
    }

    /** The validation settings (the map its Validation.createValidate() gave). */
    public Map<String, Object> getValidation() {
        return validation;
    }

    public ExtendedDataEntity[] getDataEntities() {
        return dataEntities;
    }

    public List<ValidationErrorInfo> getErrors() {
        return errors;
    }

    public void addFatalErrorMessage(ExtendedDataEntity dataEntity, String message) {
        addMessage(dataEntity, message, ErrorLevel.FatalError);
    }

    private void addMessage(ExtendedDataEntity dataEntity, String message, ErrorLevel level) {
        if (dataEntity == null) {
            errors.add(new ValidationErrorInfo("", null, 0, 0, getClass().getSimpleName(), operationName, message, level));
            return;
        }
        errors.add(new ValidationErrorInfo("", dataEntity.getBillPkId(), dataEntity.getDataEntityIndex(),
                dataEntity.getRowIndex(), getClass().getSimpleName(), operationName, message, level));
    }
}
