// Stand-in for the host platform: the application cache, one store per region shared by all threads, with expiry.
package kd.bos.entity.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AppCache {
    private static final Map<String, IAppCache> REGIONS = new ConcurrentHashMap<>();

    public static IAppCache get(String region) {
        return REGIONS.computeIfAbsent(region, r -> new Region());
    }

    private static final class Region implements IAppCache {
        private final Map<String, Object[]> entries = new ConcurrentHashMap<>();

        @Override
        public void put(String key, Object value) {
            entries.put(key, new Object[]{value, Long.MAX_VALUE});
        }

        @Override
        public void put(String key, Object value, int timeoutSeconds) {
            entries.put(key, new Object[]{value, System.currentTimeMillis() + timeoutSeconds * 1000L});
        }

        @Override
        public <T> T get(String key, Class<T> type) {
            Object[] entry = entries.get(key);
            if (entry == null) {
                return null;
            }
            if ((Long) entry[1] <= System.currentTimeMillis()) {
                entries.remove(key, entry);
                return null;
            }
            return type.cast(entry[0]);
        }

        @Override
        public void remove(String key) {
            entries.remove(key);
        }
    }
}
