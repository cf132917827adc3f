// Stand-in for the host platform: the visibility values of a list column.
package kd.bos.form;

public enum ListVisible {
    NOT(0), DEFAULT(1);

    private final int visible;

    ListVisible(int visible) {
        this.visible = visible;
    }

    public int getVisible() {
        return visible;
    }
}
