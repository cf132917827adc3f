// Stand-in for the host platform: one row of a DataSet.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;

import stubs.Values;

public class Row {
    private final RowMeta meta;
    private final Object[] values;

    Row(RowMeta meta, Object[] values) {
        this.meta = meta;
        this.values = values;
    }

    Object[] values() {
        return values;
    }

    @SuppressWarnings("unchecked")
    public <T> T get(String name) {
        return (T) values[meta.getFieldIndex(name)];
    }

    public BigDecimal getBigDecimal(String name) {
        return Values.toDecimal(get(name));
    }

    public Date getDate(String name) {
        Object v = get(name);
        return v == null ? null : Values.toDate(v);
    }

    public Long getLong(String name) {
        Object v = get(name);
        return v == null ? null : Values.toLong(v);
    }

    public String getString(String name) {
        Object v = get(name);
        return v == null ? null : v.toString();
    }
}
