// Stand-in for the platform class of the same name (the host is not part of this module).
package kd.bos.entity.operate.result;

import kd.bos.entity.validate.ErrorLevel;

/** One message of an operation result. */
public interface IOperateInfo {

    String getErrorCode();

    ErrorLevel getLevel();

    Object getPkValue();

    String getTitle();

    String getMessage();
}
