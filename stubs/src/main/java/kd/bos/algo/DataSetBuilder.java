// Stand-in for the host platform: builds a DataSet row by row.
package kd.bos.algo;

public class DataSetBuilder {
    private final DataSet dataSet;

    DataSetBuilder(RowMeta meta) {
        this.dataSet = new DataSet(meta.getFieldNames());
    }

    public void append(Object[] values) {
        dataSet.add(values);
    }

    public DataSet build() {
        return dataSet;
    }
}
