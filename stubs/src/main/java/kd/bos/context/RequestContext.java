// Stand-in for the host platform: the context of the current request (user, organisation, trace id), one per thread.
package kd.bos.context;

import java.util.UUID;

public class RequestContext {
    private static final ThreadLocal<RequestContext> CURRENT = new ThreadLocal<>();

    private final long userId;
    private final long orgId;
    private final String traceId;

    /** A new request of this user in this organisation, with a trace id of its own. */
    public RequestContext(long userId, long orgId) {
        this(userId, orgId, UUID.randomUUID().toString().replace("-", ""));
    }

    RequestContext(long userId, long orgId, String traceId) {
        this.userId = userId;
        this.orgId = orgId;
        this.traceId = traceId;
    }

    public static RequestContext get() {
        RequestContext ctx = CURRENT.get();
        if (ctx == null) {
            throw new IllegalStateException("No request context on thread " + Thread.currentThread().getName());
        }
        return ctx;
    }

    /** What the host does when a request starts on a thread (null ends it); returns the context it replaces. */
    public static RequestContext set(RequestContext ctx) {
        RequestContext previous = CURRENT.get();
        if (ctx == null) {
            CURRENT.remove();
        } else {
            CURRENT.set(ctx);
        }
        return previous;
    }

    public long getCurrUserId() {
        return userId;
    }

    public long getOrgId() {
        return orgId;
    }

    public String getTraceId() {
        return traceId;
    }
}
