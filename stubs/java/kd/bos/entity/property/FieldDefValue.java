// Stand-in for the platform class of the same name (the host is not part of this module).
package kd.bos.entity.property;

/** A default value given for a field, with the text to show for it. */
public class FieldDefValue {

    private Object value;
    private String displayValue;

    public FieldDefValue() {
    }

    public FieldDefValue(Object value, String displayValue) {
        this.value = value;
        this.displayValue = displayValue;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public String getDisplayValue() {
        return displayValue;
    }

    public void setDisplayValue(String displayValue) {
        this.displayValue = displayValue;
    }
}
