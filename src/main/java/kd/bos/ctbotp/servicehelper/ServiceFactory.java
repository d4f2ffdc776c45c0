/*
 * Maps service names to implementation class names in a static table seeded with two entries, and
 * turns a name into a singleton instance through TypesContainer. The class-based lookup uses the
 * simple class name as the key, so anything registered with putService must use that simple name
 * to be found by class.
 */
package kd.bos.ctbotp.servicehelper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class ServiceFactory {

    /**
     * Shared by all callers; putService on a name that is already present replaces the earlier
     * class name.
     */
    private static Map<String, String> serviceMap = new HashMap<>();

    private static Log log = LogFactory.getLog("ServiceFactory");

    static {
        serviceMap.put("CtBotpLinkTCCService", "kd.bos.service.ctbotp.tccservice.CtBotpLinkTCCService");
        serviceMap.put("CtBotpDeleteLinkTCCService", "kd.bos.service.ctbotp.tccservice.CtBotpDeleteLinkTCCService");
    }

    public static <T> T getService(Class<T> clazz) {
        return (T) getService(clazz.getSimpleName());
    }

    /**
     * 注册服务名对应的实现类名
     *
     * @param serviceName 服务名
     * @param serviceImpl 服务实现
     */
    public static void putService(String serviceName, String serviceImpl) {
        serviceMap.put(serviceName, serviceImpl);
    }

    /**
     * 加载指定服务实例。
     *
     * @param serviceName 服务名
     * @return 服务实例
     */
    public static Object getService(String serviceName) {
        String className = serviceMap.get(serviceName);
        // An unregistered name fails at once with a localized message naming the service and the
        // current app, instead of returning null.
        if (className == null) {
            String appName = Instance.getAppName();
            throw new RuntimeException(String.format(ResManager.loadKDString("%s对应的服务实现在%s未找到",
                    "ServiceFactory_0", "bos-entity-core", new Object[0]), serviceName, appName));
        }
        return TypesContainer.getOrRegisterSingletonInstance(className);
    }

}
