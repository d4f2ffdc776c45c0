// Stand-in for the platform class of the same name (the host is not part of this module).
package kd.bos.logging;

/** Plain logging onto log4j. */
public class Log {

    private final org.apache.log4j.Logger logger;

    Log(String name) {
        this.logger = org.apache.log4j.Logger.getLogger(name);
    }

    public boolean isInfoEnabled() {
        return logger.isInfoEnabled();
    }

    public void debug(String msg) {
        logger.debug(msg);
    }

    public void info(String msg) {
        logger.info(msg);
    }

    public void info(String format, Object... args) {
        logger.info(format(format, args));
    }

    public void warn(Object msg) {
        if (msg instanceof Throwable) {
            logger.warn(((Throwable) msg).getMessage(), (Throwable) msg);
        } else {
            logger.warn(msg);
        }
    }

    public void warn(String msg, Throwable e) {
        logger.warn(msg, e);
    }

    public void error(Object msg) {
        if (msg instanceof Throwable) {
            logger.error(((Throwable) msg).getMessage(), (Throwable) msg);
        } else {
            logger.error(msg);
        }
    }

    public void error(String msg, Throwable e) {
        logger.error(msg, e);
    }

    /** Fills the "{}" placeholders in order. */
    private static String format(String format, Object... args) {
        StringBuilder sb = new StringBuilder();
        int from = 0;
        for (Object arg : args) {
            int at = format == null ? -1 : format.indexOf("{}", from);
            if (at < 0) {
                break;
            }
            sb.append(format, from, at).append(arg);
            from = at + 2;
        }
        return format == null ? null : sb.append(format.substring(from)).toString();
    }
}
