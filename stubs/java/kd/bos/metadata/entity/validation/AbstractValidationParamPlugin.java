// Stand-in for the platform class of the same name (the host is not part of this module).
package kd.bos.metadata.entity.validation;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityType;

/**
 * Designer plugin that edits the settings of one validation: show() puts a validation into the
 * page model, collect() reads the page model back into a new validation.
 */
public abstract class AbstractValidationParamPlugin<T extends Validation> {

    private final ParamModel model = new ParamModel();
    private final ParamView view = new ParamView(model);

    protected abstract T getNewValidation();

    protected abstract void showValidation(T validation);

    protected abstract void returnValidation(T validation);

    public boolean checkValidation(StringBuilder message) {
        return true;
    }

    protected IDataEntityType getValidateElementType() {
        return null;
    }

    public ParamModel getModel() {
        return model;
    }

    public ParamView getView() {
        return view;
    }

    public void show(T validation) {
        showValidation(validation);
    }

    /** The validation the page now describes, or null when checkValidation refuses it. */
    public T collect(StringBuilder message) {
        if (!checkValidation(message)) {
            return null;
        }
        T validation = getNewValidation();
        returnValidation(validation);
        return validation;
    }

    /** Field values of the settings page. */
    public static class ParamModel {
        private final Map<String, Object> values = new HashMap<>();

        public Object getValue(String key) {
            return values.get(key);
        }

        public void setValue(String key, Object value) {
            values.put(key, value);
        }
    }

    /** The settings page. */
    public static class ParamView {
        private final ParamModel model;

        ParamView(ParamModel model) {
            this.model = model;
        }

        public ParamModel getModel() {
            return model;
        }
    }
}
