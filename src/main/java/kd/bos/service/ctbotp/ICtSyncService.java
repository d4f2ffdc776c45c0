package kd.bos.service.ctbotp;

/**
 * Cross-tenant relay service (group tenant): the sync arguments as JSON in, the save result as JSON out.
 */
public interface ICtSyncService {

    String ctSync(String argsJson);
}
