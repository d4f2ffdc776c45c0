package kd.bos.entity.ctbotp.runtime;

/**
 * Arguments of a save on the target tenant (ICtSaveService.ctSave, /ctbotp/ctSave): the same
 * arguments the group tenant relays (CtSyncArgs), handed on to the target.
 */
public class CtSaveArgs extends CtSyncArgs {
}
