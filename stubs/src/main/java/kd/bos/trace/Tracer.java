// Stand-in for the host platform: traces spans of work under the current request's trace id.
package kd.bos.trace;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class Tracer {
    private static final Log logger = LogFactory.getLog(Tracer.class);

    public static TraceSpan create(String type, String name) {
        String traceId = RequestContext.get().getTraceId();
        long start = System.nanoTime();
        return () -> logger.info("trace " + traceId + " " + type + "/" + name + ": " + (System.nanoTime() - start) / 1000000 + " ms");
    }
}
