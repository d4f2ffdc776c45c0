// Stand-in for the platform class of the same name (the host is not part of this module).
package kd.bos.lang;

import kd.bos.context.RequestContext;

public enum Lang {
    zh_CN, zh_TW, en_US;

    /** The language of the current request. */
    public static Lang get() {
        return RequestContext.get().getLang();
    }

    public static Lang from(String name) {
        for (Lang lang : values()) {
            if (lang.name().equalsIgnoreCase(name)) {
                return lang;
            }
        }
        return zh_CN;
    }
}
