// Stand-in for the host platform: calls the extension plug-ins of an extension point (found with java.util.ServiceLoader).
package kd.bos.extplugin;

import java.util.ArrayList;
import java.util.List;
import java.util.ServiceLoader;
import java.util.function.Function;

public class PluginProxy<T> {
    private final List<T> plugins = new ArrayList<>();

    /**
     * The plug-ins registered for type in META-INF/services; when there are none, the default
     * plug-in (if given). The scene and filter do not narrow the choice here.
     */
    public static <T> PluginProxy<T> create(T defaultPlugin, Class<T> type, String scene, Object filter) {
        PluginProxy<T> proxy = new PluginProxy<>();
        for (T plugin : ServiceLoader.load(type)) {
            proxy.plugins.add(plugin);
        }
        if (proxy.plugins.isEmpty() && defaultPlugin != null) {
            proxy.plugins.add(defaultPlugin);
        }
        return proxy;
    }

    /** Each plug-in's answer, in order; empty when there is no plug-in. */
    public <R> List<R> callReplace(Function<T, R> call) {
        List<R> results = new ArrayList<>(plugins.size());
        for (T plugin : plugins) {
            results.add(call.apply(plugin));
        }
        return results;
    }
}
