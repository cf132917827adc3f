// Stand-in for the host platform: makes the context a pool thread runs with.
package kd.bos.context;

public class RequestContextCreator {

    /** A copy of the current request's context (same user, organisation and trace id). */
    public static RequestContext createForThreadPool() {
        RequestContext ctx = RequestContext.get();
        return new RequestContext(ctx.getCurrUserId(), ctx.getOrgId(), ctx.getTraceId());
    }
}
