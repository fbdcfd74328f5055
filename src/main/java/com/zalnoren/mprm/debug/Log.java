package com.zalnoren.mprm.debug;

/**
 * Static entry to the log outputs: messages go to the main communicator, or to the backup while
 * no main is set. The main output defaults to standard out with timestamps.
 */
public class Log {

    private static volatile LogCommunicator main = new StdoutCommunicator(false, null, Byte.MAX_VALUE, true);
    private static volatile LogCommunicator backup;

    public static LogCommunicator getMain() {
        return main;
    }

    public static void setMain(LogCommunicator communicator) {
        main = communicator;
    }

    public static LogCommunicator getBackup() {
        return backup;
    }

    public static void setBackup(LogCommunicator communicator) {
        backup = communicator;
    }

    /** Categories are not filtered here, so a state change needs no action. */
    public static void debugStateChanged(String category, byte state) {
    }

    public static void warning(String category, Throwable t) {
        log(category, 4, t);
    }

    public static void error(String category, Throwable t) {
        log(category, 5, t);
    }

    /** Levels index LogCommunicator.LOG_LEVELS_EXT at level + 1; 4 is WARN_EXC, 5 ERROR_EXC. */
    private static void log(String category, int level, Throwable t) {
        LogCommunicator out = main != null ? main : backup;
        if (out != null) {
            out.sendLog1(category, level, 0, String.valueOf(t), t);
        }
    }
}
