// Stand-in for the host platform: the scope of data sets made inside it.
package kd.bos.algo;

public class AlgoContext implements AutoCloseable {
    /**
     * This close does nothing in this stub, whereas the platform's context closes the data sets
     * made inside it.
     */
    @Override
    public void close() {
    }
}
