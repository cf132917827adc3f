// Stand-in for the host platform: runs work with a given request context set on the running thread.
package kd.bos.threads.impl;

import kd.bos.context.RequestContext;

public class RequestContextRunnable implements Runnable {
    private final Runnable work;
    private final RequestContext ctx;

    public RequestContextRunnable(Runnable work, RequestContext ctx) {
        this.work = work;
        this.ctx = ctx;
    }

    @Override
    public void run() {
        RequestContext previous = RequestContext.set(ctx);
        try {
            work.run();
        } finally {
            RequestContext.set(previous);
        }
    }
}
