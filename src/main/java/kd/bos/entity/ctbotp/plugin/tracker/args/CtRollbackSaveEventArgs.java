package kd.bos.entity.ctbotp.plugin.tracker.args;

/**
 * After the transaction that saved the write-back was rolled back.
 */
public class CtRollbackSaveEventArgs {
}
