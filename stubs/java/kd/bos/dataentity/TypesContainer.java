// Stand-in for the platform class of the same name (the host is not part of this module).
package kd.bos.dataentity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Creates objects from class names through reflection. */
public class TypesContainer {

    private static final Map<String, Object> SINGLETONS = new ConcurrentHashMap<>();

    public static Object createInstance(String className) {
        try {
            Class<?> type = Class.forName(className, true, classLoader());
            return type.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException | LinkageError e) {
            throw new IllegalStateException("Cannot create an instance of " + className + ": " + e, e);
        }
    }

    public static Object getOrRegisterSingletonInstance(String className) {
        return SINGLETONS.computeIfAbsent(className, TypesContainer::createInstance);
    }

    private static ClassLoader classLoader() {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        return loader != null ? loader : TypesContainer.class.getClassLoader();
    }
}
