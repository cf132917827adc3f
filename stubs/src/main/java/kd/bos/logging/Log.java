// Stand-in for the host platform: a logger ("{}" placeholders filled in order) over java.util.logging.
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public class Log {
    private final Logger logger;

    Log(String name) {
        this.logger = Logger.getLogger(name);
    }

    private static String fill(String text, Object... args) {
        StringBuilder sb = new StringBuilder();
        int from = 0;
        int i = 0;
        int at;
        while ((at = text.indexOf("{}", from)) >= 0 && i < args.length) {
            sb.append(text, from, at).append(args[i++]);
            from = at + 2;
        }
        return sb.append(text.substring(from)).toString();
    }

    public void info(String text, Object... args) {
        // Writes at FINE, below the default INFO threshold of java.util.logging, so unlike the
        // platform's info call these messages are dropped unless FINE is enabled.
        if (logger.isLoggable(Level.FINE)) {
            logger.fine(fill(text, args));
        }
    }

    public void warn(String text, Throwable e) {
        logger.log(Level.WARNING, text, e);
    }

    public void error(Object message) {
        if (message instanceof Throwable) {
            logger.log(Level.SEVERE, ((Throwable) message).getMessage(), (Throwable) message);
        } else {
            logger.severe(String.valueOf(message));
        }
    }

    public void error(String text, Throwable e) {
        logger.log(Level.SEVERE, text, e);
    }

    public void error(String text, String detail, Throwable e) {
        logger.log(Level.SEVERE, fill(text, detail, e), e);
    }
}
