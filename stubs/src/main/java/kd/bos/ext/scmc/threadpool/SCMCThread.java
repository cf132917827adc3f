// Stand-in for the host platform: the supply-chain thread pool; work runs on pool threads with the caller's context.
package kd.bos.ext.scmc.threadpool;

import kd.bos.context.RequestContext;
import kd.bos.threads.impl.RequestContextRunnable;

public class SCMCThread {
    private static final SCMCThread DEFAULT = new SCMCThread();

    public static SCMCThread getDefault() {
        return DEFAULT;
    }

    public void execute(Runnable work) {
        stubs.Jobs.start(null, new RequestContextRunnable(work, RequestContext.get()));
    }
}
