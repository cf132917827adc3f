// Stand-in for the host platform: one choice of a combo or filter column (its value).
package kd.bos.form.field;

public class ComboItem {
    private final String value;

    public ComboItem(String value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }
}
