// Stand-in for the platform class of the same name (the host is not part of this module).
package kd.bos.dataentity.entity;

import java.util.HashMap;

import kd.bos.context.RequestContext;

/** A text in several languages (language code -> text). */
public class LocaleString extends HashMap<String, String> implements ILocaleString {

    private static final long serialVersionUID = 1L;

    public LocaleString() {
    }

    /** A text in the current language. */
    public LocaleString(String value) {
        put(currentLang(), value);
    }

    public LocaleString(String lang, String value) {
        put(lang, value);
    }

    public String getItem(String lang) {
        return get(lang);
    }

    public void setItem(String lang, String value) {
        put(lang, value);
    }

    @Override
    public String getLocaleValue() {
        return localeValue(this);
    }

    public void setLocaleValue(String value) {
        put(currentLang(), value);
    }

    @Override
    public String toString() {
        String value = getLocaleValue();
        return value == null ? "" : value;
    }

    static String currentLang() {
        RequestContext rc = RequestContext.get();
        return rc == null || rc.getLang() == null ? "zh_CN" : rc.getLang().name();
    }

    /** The text in the current language, else in zh_CN, else the first text there is. */
    static String localeValue(java.util.Map<String, String> texts) {
        String value = texts.get(currentLang());
        if (value == null) {
            value = texts.get("zh_CN");
        }
        if (value == null) {
            value = texts.values().stream().filter(v -> v != null).findFirst().orElse(null);
        }
        return value;
    }
}
