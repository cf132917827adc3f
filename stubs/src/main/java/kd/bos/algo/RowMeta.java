// Stand-in for the host platform: the field names of a DataSet's rows.
package kd.bos.algo;

public class RowMeta {
    private final String[] names;

    public RowMeta(String[] names) {
        this.names = names;
    }

    public Integer getFieldCount() {
        return names.length;
    }

    public String[] getFieldNames() {
        return names.clone();
    }

    public Integer getFieldIndex(String name) {
        for (int i = 0; i < names.length; i++) {
            if (names[i].equalsIgnoreCase(name)) {
                return i;
            }
        }
        throw new IllegalArgumentException("No field " + name + " in the data set");
    }
}
