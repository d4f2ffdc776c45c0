// Stand-in for the platform class of the same name (the host is not part of this module).
package kd.bos.dataentity.entity;

import java.util.Map;
import java.util.Set;

/** A text in several languages: language code -> text. */
public interface ILocaleString {

    String getLocaleValue();

    String put(String lang, String value);

    Set<Map.Entry<String, String>> entrySet();
}
