package kd.bos.entity.ctbotp.syncdata;

/**
 * Arguments of the data sync service; the service reads none of them yet.
 */
public class SyncDataArgs {
}
