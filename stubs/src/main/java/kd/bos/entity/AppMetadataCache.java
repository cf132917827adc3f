// Stand-in for the host platform: the installed applications, registered as app.<number>.id in registry/*.properties.
package kd.bos.entity;

public class AppMetadataCache {

    /** The application with this number, or null when none is installed under it. */
    public static AppInfo getAppInfo(String appNumber) {
        String id = stubs.Registry.get("app." + appNumber + ".id");
        return id == null ? null : new AppInfo(appNumber, id);
    }
}
