package com.zalnoren.mprm.debug;

/**
 * Holds the log outputs for device-qualified messages. With the system property
 * mprm.debug.anonymous set, device ids are shown only in their temporary form.
 */
public class DeviceLog {

    public static final boolean ANONYMOUS_MODE = Boolean.getBoolean("mprm.debug.anonymous");

    private static volatile LogCommunicator main;
    private static volatile LogCommunicator backup;

    public static void setMain(LogCommunicator communicator) {
        main = communicator;
    }

    public static LogCommunicator getBackup() {
        return backup;
    }

    public static void setBackup(LogCommunicator communicator) {
        backup = communicator;
    }
}
