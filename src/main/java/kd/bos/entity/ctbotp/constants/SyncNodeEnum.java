package kd.bos.entity.ctbotp.constants;

/**
 * The tenant of a sync (source, group or target) on whose side something is done.
 */
public enum SyncNodeEnum {
    TARGET
}
