// Stand-in for the host platform: one region of the application cache.
package kd.bos.entity.cache;

public interface IAppCache {

    void put(String key, Object value);

    /** Kept for timeoutSeconds, then gone. */
    void put(String key, Object value, int timeoutSeconds);

    /** The value, or null when absent or expired. */
    <T> T get(String key, Class<T> type);

    void remove(String key);
}
