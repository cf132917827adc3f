// Stand-in for the host platform: rows in memory that can be grouped, summed, ordered and copied.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DataSet implements Iterable<Row> {
    private final RowMeta meta;
    private final List<Row> rows = new ArrayList<>();

    public DataSet(String[] names) {
        this.meta = new RowMeta(names);
    }

    public void add(Object[] values) {
        rows.add(new Row(meta, values));
    }

    public RowMeta getRowMeta() {
        return meta;
    }

    @Override
    public Iterator<Row> iterator() {
        return rows.iterator();
    }

    public DataSet copy() {
        DataSet copy = new DataSet(meta.getFieldNames());
        for (Row r : rows) {
            copy.add(r.values().clone());
        }
        return copy;
    }

    /**
     * This close does nothing in this stub, whereas the platform's DataSet releases its resources
     * on close.
     */
    public void close() {
    }

    public DataSet orderBy(String[] fields) {
        DataSet sorted = copy();
        Comparator<Row> order = null;
        for (String f : fields) {
            String[] words = f.trim().split("\\s+");
            Comparator<Row> c = Comparator.comparing(r -> (Comparable) r.get(words[0]), Comparator.nullsFirst(Comparator.naturalOrder()));
            if (words.length > 1 && "desc".equalsIgnoreCase(words[1])) {
                c = c.reversed();
            }
            order = order == null ? c : order.thenComparing(c);
        }
        if (order != null) {
            sorted.rows.sort(order);
        }
        return sorted;
    }

    public Grouped groupBy(String[] fields) {
        return new Grouped(fields);
    }

    /** A DataSet grouped by some fields, with the aggregates asked for so far. */
    public class Grouped {
        private final String[] keys;
        private final List<String[]> aggregates = new ArrayList<>();

        Grouped(String[] keys) {
            this.keys = keys;
        }

        public Grouped sum(String field) {
            aggregates.add(new String[] {"sum", field});
            return this;
        }

        public Grouped min(String field) {
            aggregates.add(new String[] {"min", field});
            return this;
        }

        @SuppressWarnings({"unchecked", "rawtypes"})
        public DataSet finish() {
            String[] names = new String[keys.length + aggregates.size()];
            System.arraycopy(keys, 0, names, 0, keys.length);
            for (int i = 0; i < aggregates.size(); i++) {
                names[keys.length + i] = aggregates.get(i)[1];
            }
            Map<List<Object>, Object[]> groups = new LinkedHashMap<>();
            for (Row r : rows) {
                List<Object> key = new ArrayList<>();
                for (String k : keys) {
                    key.add(r.get(k));
                }
                Object[] out = groups.get(key);
                boolean first = out == null;
                if (first) {
                    out = new Object[names.length];
                    groups.put(key, out);
                    for (int i = 0; i < keys.length; i++) {
                        out[i] = key.get(i);
                    }
                }
                for (int i = 0; i < aggregates.size(); i++) {
                    Object v = r.get(aggregates.get(i)[1]);
                    Object acc = out[keys.length + i];
                    if ("sum".equals(aggregates.get(i)[0])) {
                        BigDecimal d = v == null ? BigDecimal.ZERO : new BigDecimal(v.toString());
                        out[keys.length + i] = acc == null ? d : ((BigDecimal) acc).add(d);
                    } else if (v != null && (acc == null || ((Comparable) v).compareTo(acc) < 0)) {
                        out[keys.length + i] = v;
                    }
                }
            }
            DataSet result = new DataSet(names);
            for (Object[] out : groups.values()) {
                result.add(out);
            }
            return result;
        }
    }
}
