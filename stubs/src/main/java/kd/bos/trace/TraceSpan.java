// Stand-in for the host platform: one traced span of the current request; closing it logs it.
package kd.bos.trace;

public interface TraceSpan extends AutoCloseable {

    @Override
    void close();
}
