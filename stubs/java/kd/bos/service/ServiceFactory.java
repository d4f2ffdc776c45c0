// Stand-in for the platform class of the same name (the host is not part of this module).
package kd.bos.service;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.exception.KDBizException;

/**
 * Service lookup from the one registry file kd-services.properties on the classpath:
 * {@code <interface simple name>=<implementation class>}. Every platform lookup reads it.
 */
public class ServiceFactory {

    private static final String REGISTRY = "kd-services.properties";
    private static volatile Properties registry;
    private static final Map<String, Object> SINGLETONS = new ConcurrentHashMap<>();

    /** The shared instance of the service registered under the class's simple name. */
    @SuppressWarnings("unchecked")
    public static <T> T getService(Class<T> clazz) {
        return (T) getService(clazz.getSimpleName());
    }

    /** The shared instance of the service registered under that name. */
    public static Object getService(String name) {
        String className = getImplClassName(name);
        return SINGLETONS.computeIfAbsent(className, ServiceFactory::newInstance);
    }

    /** A new instance of the service registered under that name. */
    public static Object newService(String name) {
        return newInstance(getImplClassName(name));
    }

    private static String getImplClassName(String name) {
        String className = loadRegistry().getProperty(name);
        if (className == null || className.isBlank()) {
            throw new KDBizException("No service registered for " + name + " in " + REGISTRY);
        }
        return className.trim();
    }

    private static Object newInstance(String className) {
        try {
            return Class.forName(className, true, Thread.currentThread().getContextClassLoader())
                    .getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new KDBizException("Cannot create service " + className + ": " + e);
        }
    }

    private static Properties loadRegistry() {
        Properties props = registry;
        if (props == null) {
            props = new Properties();
            try (InputStream in = ServiceFactory.class.getClassLoader().getResourceAsStream(REGISTRY)) {
                if (in != null) {
                    props.load(in);
                }
            } catch (IOException e) {
                throw new KDBizException("Cannot read " + REGISTRY + ": " + e);
            }
            registry = props;
        }
        return props;
    }
}
