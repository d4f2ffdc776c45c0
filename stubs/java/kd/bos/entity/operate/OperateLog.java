// Stand-in for the platform class of the same name (the host is not part of this module).
package kd.bos.entity.operate;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/** Execution log of an operation; writes to the log only when switched on. */
public class OperateLog {

    private static final Log LOG = LogFactory.getLog(OperateLog.class);

    private final boolean writeLog;

    public OperateLog(boolean writeLog) {
        this.writeLog = writeLog;
    }

    public static OperateLog get(boolean writeLog) {
        return new OperateLog(writeLog);
    }

    public boolean isWriteLog() {
        return writeLog;
    }

    public void info(String msg) {
        if (writeLog) {
            LOG.info(msg);
        }
    }

    public void important(String msg) {
        LOG.info(msg);
    }

    public void beginMothed(String method, String msg) {
        if (writeLog) {
            LOG.info("begin " + method + (msg == null ? "" : ": " + msg));
        }
    }

    public void endMothed(String method, String msg) {
        if (writeLog) {
            LOG.info("end " + method + (msg == null ? "" : ": " + msg));
        }
    }
}
