// Stand-in for the host platform: the in-memory data set engine.
package kd.bos.algo;

public class Algo {
    private Algo() {
    }

    public static Algo create(String name) {
        return new Algo();
    }

    public DataSetBuilder createDataSetBuilder(RowMeta meta) {
        return new DataSetBuilder(meta);
    }

    public static AlgoContext newContext() {
        return new AlgoContext();
    }
}
