// Stand-in for the host platform: gives the implementation registered for a service interface.
package kd.bos.service;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ServiceFactory {
    private static final Map<Class<?>, Object> SERVICES = new ConcurrentHashMap<>();

    /** The class named by "factory.&lt;interface&gt;" in registry/*.properties, created once. */
    public static <T> T getService(Class<T> type) {
        return type.cast(SERVICES.computeIfAbsent(type, t -> stubs.Registry.newInstance("factory." + t.getName())));
    }
}
