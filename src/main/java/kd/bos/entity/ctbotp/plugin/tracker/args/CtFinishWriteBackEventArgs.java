package kd.bos.entity.ctbotp.plugin.tracker.args;

/**
 * After the write-back of an operation has finished, whatever its outcome.
 */
public class CtFinishWriteBackEventArgs {
}
