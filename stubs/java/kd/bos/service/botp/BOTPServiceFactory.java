// Stand-in for the platform class of the same name (the host is not part of this module).
package kd.bos.service.botp;

import kd.bos.service.ServiceFactory;

/** Write-back services, looked up in the same registry as every other service. */
public class BOTPServiceFactory {

    /** A new instance for each call. */
    public static Object getPrototypeService(Class<?> clazz) {
        return ServiceFactory.newService(clazz.getSimpleName());
    }
}
