// Stand-in for the platform class of the same name (the host is not part of this module).
package kd.bos.dataentity.resource;

import java.text.MessageFormat;

/** Multi-language resources: the stand-in has one language, so the given default text is the text. */
public class ResManager {

    public static String loadKDString(String text, String resId, String project) {
        return text;
    }

    public static String loadKDString(String text, String resId, String project, Object... args) {
        if (args == null || args.length == 0) {
            return text;
        }
        try {
            return MessageFormat.format(text.replace("'", "''"), args);
        } catch (IllegalArgumentException e) {
            return text;
        }
    }
}
