// Stand-in for the host platform: measures named sections of work.
package kd.bos.audit;

import java.util.Arrays;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class Audit {
    private static final Log logger = LogFactory.getLog(Audit.class);

    public static Auditable audit(String name, Object... args) {
        long start = System.nanoTime();
        return () -> logger.info("audit " + name + (args.length == 0 ? "" : " " + Arrays.toString(args)) + ": "
                + (System.nanoTime() - start) / 1000000 + " ms");
    }
}
