// Stand-in for the platform class of the same name (the host is not part of this module).
package kd.bos.exception;

/** The platform error codes this module raises or tests for. */
public class BosErrorCode {

    public static final ErrorCode executeBatch = new ErrorCode("bos.executeBatch", "{0}");
    public static final ErrorCode expressionParseFailed = new ErrorCode("bos.expressionParseFailed", "{0}");
    public static final ErrorCode fieldNotExist = new ErrorCode("bos.fieldNotExist", "{0}");
}
