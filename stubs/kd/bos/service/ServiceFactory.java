// Stand-in for the platform's kd.bos.service.ServiceFactory: hands out one instance per service name, the class named
// in the resource kdservice.properties.
package kd.bos.service;

import java.io.InputStream;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

public class ServiceFactory {
    private static final Map<String, Object> SERVICES = new ConcurrentHashMap<>();

    public static <T> T getService(Class<T> type) {
        return type.cast(getService(type.getSimpleName()));
    }

    public static Object getService(String name) {
        return SERVICES.computeIfAbsent(name, key -> {
            try (InputStream in = ServiceFactory.class.getResourceAsStream("/kdservice.properties")) {
                Properties services = new Properties();
                services.load(in);
                return Class.forName(services.getProperty(key)).getDeclaredConstructor().newInstance();
            } catch (Exception e) {
                throw new IllegalStateException("no service " + key, e);
            }
        });
    }
}
