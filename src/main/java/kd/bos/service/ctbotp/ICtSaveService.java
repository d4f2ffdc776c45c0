package kd.bos.service.ctbotp;

/**
 * Cross-tenant save service (target tenant): the save arguments as JSON in, the save result as JSON out.
 */
public interface ICtSaveService {

    String ctSave(String argsJson);
}
