// Stand-in for the host platform: the registrations in the classpath folders registry/ (*.properties: services, apps).
package stubs;

import java.io.IOException;
import java.util.Properties;

public final class Registry {
    private static Properties entries;

    private Registry() {
    }

    /** The value registered under key, or null. */
    public static synchronized String get(String key) {
        if (entries == null) {
            entries = load();
        }
        return entries.getProperty(key);
    }

    /** A new instance of the class registered under key. */
    public static Object newInstance(String key) {
        String className = get(key);
        if (className == null) {
            throw new IllegalArgumentException("Nothing is registered under " + key);
        }
        return create(className);
    }

    /** A new instance of a class named in the metadata or the registry. */
    public static Object create(String className) {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        try {
            return Class.forName(className.trim(), true, loader != null ? loader : Registry.class.getClassLoader())
                    .getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create " + className, e);
        }
    }

    private static Properties load() {
        Properties all = new Properties();
        for (String text : Meta.resources("registry").values()) {
            try {
                all.load(new java.io.StringReader(text));
            } catch (IOException e) {
                throw new IllegalStateException("Cannot read registry/*.properties", e);
            }
        }
        return all;
    }
}
