// Stand-in for the platform class of the same name (the host is not part of this module).
package kd.bos.entity.property;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;

/** A text field in several languages: its value is an OrmLocaleValue; a plain text sets the current language. */
public class MuliLangTextProp extends TextProp {

    public MuliLangTextProp() {
        this.propertyType = ILocaleString.class;
        this.defaultValue = null;
    }

    @Override
    public Object createDefaultValue(DynamicObject owner) {
        return new OrmLocaleValue();
    }

    @Override
    public Object convert(Object value) {
        if (value == null || value instanceof OrmLocaleValue) {
            return value;
        }
        OrmLocaleValue text = new OrmLocaleValue();
        if (value instanceof Map) {
            ((Map<?, ?>) value).forEach((k, v) -> text.put(String.valueOf(k), v == null ? null : v.toString()));
        } else {
            text.setLocaleValue(value.toString());
        }
        return text;
    }
}
