// Stand-in for the platform class of the same name (the host is not part of this module).
package kd.bos.log.api;

import java.util.List;

/** The application log. */
public interface ILogService {

    void addBatchLog(List<AppLogInfo> logs);
}
