// Stand-in for the host platform: an installed application (number and id).
package kd.bos.entity;

public class AppInfo {
    private final String number;
    private final String id;

    public AppInfo(String number, String id) {
        this.number = number;
        this.id = id;
    }

    public String getId() {
        return id;
    }

    @Override
    public String toString() {
        return number + "(" + id + ")";
    }
}
