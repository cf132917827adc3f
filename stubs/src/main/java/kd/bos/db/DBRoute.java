// Stand-in for the host platform: a database route (one database here).
package kd.bos.db;

public final class DBRoute {
    private DBRoute() {
    }

    public static DBRoute of(String name) {
        return new DBRoute();
    }
}
