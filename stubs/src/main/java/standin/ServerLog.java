package standin;

import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * Stand-in server: the server log. Every java.util.logging record of level INFO or above is
 * printed as "[log LEVEL] message"; stack traces go to standard error only.
 */
public final class ServerLog {

    private static final Logger SERVER = Logger.getLogger("Minecraft");

    private static final Handler HANDLER = new Handler() {
        private final Formatter formatter = new Formatter() {
            @Override
            public String format(LogRecord record) {
                return formatMessage(record);
            }
        };

        @Override
        public void publish(LogRecord record) {
            if (record.getLevel().intValue() < Level.INFO.intValue()) {
                return;
            }
            Output.line("[log " + record.getLevel().getName() + "] " + formatter.formatMessage(record));
            if (record.getThrown() != null) {
                Output.line("[log " + record.getLevel().getName() + "] " + record.getThrown());
                record.getThrown().printStackTrace();
            }
        }

        @Override
        public void flush() {
        }

        @Override
        public void close() {
        }
    };

    private ServerLog() {
    }

    /** Sends all java.util.logging output (root logger) to the stand-in's lines. */
    public static void install() {
        Logger root = Logger.getLogger("");
        for (Handler h : root.getHandlers()) {
            root.removeHandler(h);
        }
        root.addHandler(HANDLER);
        root.setLevel(Level.INFO);
    }

    /** The server's own logger (Bukkit.getLogger()). */
    public static Logger server() {
        return SERVER;
    }

    public static void info(String msg) {
        SERVER.info(msg);
    }

    public static void warning(String msg) {
        SERVER.warning(msg);
    }

    /** Logs a problem: one line to the output, the stack trace to standard error. */
    public static void severe(String msg, Throwable t) {
        Output.line("[log SEVERE] " + msg + (t == null ? "" : ": " + t));
        if (t != null) {
            t.printStackTrace();
        }
    }
}
