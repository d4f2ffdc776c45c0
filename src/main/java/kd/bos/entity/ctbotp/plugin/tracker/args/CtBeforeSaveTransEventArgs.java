package kd.bos.entity.ctbotp.plugin.tracker.args;

/**
 * Before the transaction that saves the write-back starts.
 */
public class CtBeforeSaveTransEventArgs {
}
