package org.bukkit.plugin;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import standin.Output;

/**
 * Stand-in for Bukkit's org.bukkit.plugin.PluginLogger: a plug-in's logger. Prints each record as
 * "[log LEVEL] [PluginName] message" through standin.Output (a thrown exception follows, one line each).
 */
public class PluginLogger extends Logger {

    private final String pluginName;

    public PluginLogger(Plugin context) {
        this(context.getName());
    }

    /** Stand-in: a logger for a name (used before a plug-in object exists). */
    public PluginLogger(String name) {
        super(name, null);
        this.pluginName = "[" + name + "] ";
        setUseParentHandlers(false);
        setLevel(Level.INFO);
        addHandler(new OutputHandler());
    }

    @Override
    public void log(LogRecord logRecord) {
        logRecord.setMessage(pluginName + logRecord.getMessage());
        super.log(logRecord);
    }

    /** Prints records through standin.Output. */
    private static final class OutputHandler extends Handler {

        private final Formatter formatter = new Formatter() {
            @Override
            public String format(LogRecord record) {
                return formatMessage(record);
            }
        };

        @Override
        public void publish(LogRecord record) {
            if (!isLoggable(record)) {
                return;
            }
            Output.line("[log " + record.getLevel().getName() + "] " + formatter.format(record));
            if (record.getThrown() != null) {
                StringWriter trace = new StringWriter();
                record.getThrown().printStackTrace(new PrintWriter(trace));
                for (String line : trace.toString().split("\\R")) {
                    Output.line(line);
                }
            }
        }

        @Override
        public void flush() {
        }

        @Override
        public void close() {
        }
    }
}
