// Stand-in for the xcoding.commons framework's JLog: a java.util.logging file logger writing to
// the app's files dir (logs/jlog*.log, rotating), optionally also to the console.
package xcoding.commons.util.jlog;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

public final class JLog {
    private static final Logger LOGGER = Logger.getLogger("xcoding.jlog");
    private static final Handler CONSOLE = new ConsoleHandler();
    private static FileHandler sFile = null;

    static {
        LOGGER.setUseParentHandlers(false);
        CONSOLE.setLevel(Level.ALL);
        LOGGER.addHandler(CONSOLE);
    }

    private JLog() {
    }

    /**
     * Opens the log files, closing those of an earlier init; before this, records go to the
     * console only.
     */
    public static synchronized void init(Context context) {
        if (sFile != null) {
            LOGGER.removeHandler(sFile);
            sFile.close();
            sFile = null;
        }
        File dir = new File(context.getFilesDir(), "logs");
        dir.mkdirs();
        try {
            sFile = new FileHandler(new File(dir, "jlog%g.log").getPath(), 1024 * 1024, 3, true);
            sFile.setFormatter(new SimpleFormatter());
            LOGGER.addHandler(sFile);
        } catch (IOException e) {
            LOGGER.log(Level.WARNING, "cannot open the log file in " + dir, e);
        }
    }

    public static void setLevel(Level level) {
        LOGGER.setLevel(level);
    }

    public static void setConsoleLogEnabled(boolean enabled) {
        if (enabled) {
            LOGGER.removeHandler(CONSOLE);
            LOGGER.addHandler(CONSOLE);
        } else {
            LOGGER.removeHandler(CONSOLE);
        }
    }

    /**
     * Used by LogManager.
     */
    public static void log(Level level, String tag, String msg) {
        LOGGER.log(level, tag + ": " + msg);
    }
}
