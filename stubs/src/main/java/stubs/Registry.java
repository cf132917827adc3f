// Stand-in for the host platform: the registrations in the classpath folders registry/ (*.properties: services, apps).
package stubs;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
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
        try {
            return Class.forName(className.trim(), true, loader()).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create " + className + " registered under " + key, e);
        }
    }

    private static ClassLoader loader() {
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        return cl != null ? cl : Registry.class.getClassLoader();
    }

    private static Properties load() {
        Properties all = new Properties();
        try {
            Enumeration<URL> dirs = loader().getResources("registry");
            while (dirs.hasMoreElements()) {
                for (URL file : files(dirs.nextElement())) {
                    try (InputStream in = file.openStream()) {
                        all.load(new InputStreamReader(in, StandardCharsets.UTF_8));
                    }
                }
            }
        } catch (IOException | URISyntaxException e) {
            throw new IllegalStateException("Cannot read registry/*.properties", e);
        }
        return all;
    }

    private static List<URL> files(URL dir) throws IOException, URISyntaxException {
        List<URL> files = new ArrayList<>();
        if ("file".equals(dir.getProtocol())) {
            File[] list = new File(dir.toURI()).listFiles((d, n) -> n.endsWith(".properties"));
            if (list != null) {
                for (File f : list) {
                    files.add(f.toURI().toURL());
                }
            }
        }
        return files;
    }
}
