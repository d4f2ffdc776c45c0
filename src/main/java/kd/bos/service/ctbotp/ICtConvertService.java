package kd.bos.service.ctbotp;

/**
 * Cross-tenant push service: the push arguments as JSON in, the push result as JSON out.
 */
public interface ICtConvertService {

    String ctPush(String argsJson);
}
