// Stand-in for the platform class of the same name (the host is not part of this module).
package kd.bos.dataentity.entity;

import java.util.HashMap;

/** The value of a multi-language text field: language code -> text. */
public class OrmLocaleValue extends HashMap<String, String> implements ILocaleString {

    private static final long serialVersionUID = 1L;

    public OrmLocaleValue() {
    }

    @Override
    public String getLocaleValue() {
        return LocaleString.localeValue(this);
    }

    public void setLocaleValue(String value) {
        put(LocaleString.currentLang(), value);
    }

    /** The text of the default language (zh_CN). */
    public String getDefaultItem() {
        return get("zh_CN");
    }

    public void setItem(String lang, String value) {
        put(lang, value);
    }

    public String getItem(String lang) {
        return get(lang);
    }

    @Override
    public String toString() {
        String value = getLocaleValue();
        return value == null ? "" : value;
    }
}
