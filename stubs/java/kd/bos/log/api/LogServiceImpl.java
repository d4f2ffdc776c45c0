// Stand-in for the platform class of the same name (the host is not part of this module).
package kd.bos.log.api;

import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/** Application log written to the process log (registered in kd-services.properties). */
public class LogServiceImpl implements ILogService {

    private static final Log LOG = LogFactory.getLog(LogServiceImpl.class);

    @Override
    public void addBatchLog(List<AppLogInfo> logs) {
        for (AppLogInfo info : logs) {
            LOG.info("applog " + info.getBizObjID() + " [" + info.getOpName() + "] " + info.getOpDescription());
        }
    }
}
