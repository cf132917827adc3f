// Stand-in for the host platform: a measured section of work; closing it logs how long it took.
package kd.bos.audit;

public interface Auditable extends AutoCloseable {

    @Override
    void close();
}
