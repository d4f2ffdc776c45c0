// Stand-in for the platform class of the same name (the host is not part of this module).
package kd.bos.entity.operate;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Progress tips of running operations, by task id. */
public class OperateProgressCache {

    private static final Map<String, String> TIPS = new ConcurrentHashMap<>();

    public static void setProgressTip(String taskId, String tip) {
        TIPS.put(taskId, tip == null ? "" : tip);
    }

    public static String getProgressTip(String taskId) {
        return TIPS.get(taskId);
    }
}
