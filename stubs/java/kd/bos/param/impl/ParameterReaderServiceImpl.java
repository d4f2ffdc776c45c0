// Stand-in for the platform class of the same name (the host is not part of this module).
package kd.bos.param.impl;

import java.util.HashMap;
import java.util.Map;

import kd.bos.entity.param.CustomParam;

/** Custom parameters, read from system properties of the same name; unset ones are absent. */
public class ParameterReaderServiceImpl {

    public Map<String, String> loadCustomParameterFromCache(CustomParam customParam) {
        Map<String, String> values = new HashMap<>();
        if (customParam == null || customParam.getSearchKeySet() == null) {
            return values;
        }
        for (String key : customParam.getSearchKeySet()) {
            String value = System.getProperty(key);
            if (value != null) {
                values.put(key, value);
            }
        }
        return values;
    }
}
