/*
 * Base class for log outputs. The sendLog1 to sendLog8 entry points first ask the overridable
 * isDebugOn filter whether a message would have any effect. Only if it would do they turn their
 * arguments into text and pass one finished string to one of the two abstract sendLog methods that
 * a subclass implements. Each entry point has a plain form and a device form; the device form
 * keeps the int flag from isDebugOn, drops the message only on DEBUG_OFF and forwards the flag.
 * The header helpers build a level, category and device prefix from three templates read from
 * system properties when the class is initialized. The main and backup accessors forward to static
 * methods of Log and DeviceLog.
 */
package com.zalnoren.mprm.debug;

import com.zalnoren.mprm.debug.util.Util;

import java.io.StringWriter;
import java.lang.reflect.Array;

/**
 * Provide the communication interface between a client and a corresponding
 * output module.
 */
public abstract class LogCommunicator {

    /**
     * Template for the category part of the header; the first "{category}" in it is replaced by
     * the category. It is read once at class initialization, so changing the system property
     * afterwards has no effect.
     */
    private static final String CATEGORY_FORMAT = System.getProperty(
            "mprm.debug.category.format", "[{category}]");
    /**
     * Template for the level part; formatLevel replaces the first "{level}" with a name taken from
     * LOG_LEVELS_EXT.
     */
    private static final String DEBUG_LEVEL_FORMAT = System.getProperty(
            "mprm.debug.level.format", "[*** {level} ***]");

    /**
     * Device template; formatDeviceID fills "{device.type}" first and "{device.id}" second, each
     * only at its first occurrence.
     */
    private static final String DEVICE_ID_FORMAT = System.getProperty(
            "mprm.debug.deviceId.format", "[{device.type}/{device.id}]");

    /**
     * Indexed by level + 1, so levels -1 through 5 map to these seven names: -1 is INFO, 0 is
     * DEBUG, 1 is WARN, 2 is ERROR, and 3 to 5 are the _EXC names.
     */
    public static final String[] LOG_LEVELS_EXT = {"INFO", "DEBUG", "WARN", "ERROR", "DEBUG_EXC", "WARN_EXC", "ERROR_EXC"};

    /**
     * Lowest level whose name goes into the header. Integer.getInteger falls back to 1 when the
     * property is absent or not a valid integer, so by default level 0 (DEBUG) gets no level part.
     */
    private static final int MIN_LEVEL_NAME_LOGGED = Integer.getInteger("mprm.debug.min.level.name.logged", 1);

    /**
     * Threshold that subclasses can compare detail levels against. The default Byte.MAX_VALUE is
     * the largest byte, so a test of the form detail <= detailLevel lets every byte-range detail
     * through. Volatile so a change made on one thread is seen by the logging threads.
     */
    protected volatile byte detailLevel = Byte.MAX_VALUE;
    /**
     * Volatile for the same visibility reason; the base class stores this flag but never reads it,
     * so its effect is up to the subclass.
     */
    protected volatile boolean perThread;

    // Selective Debugging Flags
    public static final int DEBUG_OFF = 0;
    /**
     * The flags are distinct bits (1 and 2), so DEBUG_ALL is 3 and each bit can be tested with &.
     * The device entry points treat any value other than DEBUG_OFF (0) as enabled.
     */
    public static final int DEBUG_ON_CAT = 1;
    public static final int DEBUG_ON_DEVICE = 2;
    public static final int DEBUG_ALL = DEBUG_ON_CAT | DEBUG_ON_DEVICE;

    /**
     * Only subclasses can construct this; the per-thread choice made here can still change later
     * through the protected field.
     */
    protected LogCommunicator(boolean perThread) {
        this.perThread = perThread;
    }

    /**
     * Lets a subclass read or replace the main and backup communicators held by Log through
     * inherited methods. These getters and setters add no checks of their own.
     */
    protected LogCommunicator getMain() {
        return Log.getMain();
    }

    protected void setMain(LogCommunicator main) {
        Log.setMain(main);
    }

    protected LogCommunicator getBackup() {
        return Log.getBackup();
    }

    protected void setBackup(LogCommunicator backup) {
        Log.setBackup(backup);
    }

    /**
     * Hands a category state change to Log unchanged; this class gives the byte state no meaning.
     */
    protected void debugStateChanged(String category, byte state) {
        Log.debugStateChanged(category, state);
    }

    /**
     * The device variants forward to DeviceLog in the same way: a setter for the device main
     * communicator, plus a getter and a setter for the device backup.
     */
    protected void setDeviceMain(LogCommunicator main) {
        DeviceLog.setMain(main);
    }

    protected LogCommunicator getDeviceBackup() {
        return DeviceLog.getBackup();
    }

    protected void setDeviceBackup(LogCommunicator backup) {
        DeviceLog.setBackup(backup);
    }

    /**
     * returns false if logging with such <code>category</code> and
     * <code>detailLevel</code> will have no effect on this output module.
     * 
     * @param category
     *            the category of the message
     * @param logLevel System Administrator top-level Custom Logging flag
     * @return false if it is known that logging with the specified parameters
     *         will have no effect on this output, true otherwise.
     */
    protected boolean isDebugOn(String category, int logLevel, int detailLevel) {
        // Default accepts every message; subclasses override this to filter. Returning false makes
        // the plain sendLogN entry points skip all argument formatting.
        return true;
    }

    /**
     * returns <code>DEBUG_OFF</code> if logging specified device in with such
     * <code>category</code> and <code>detailLevel</code> will have no effect on
     * this output module, <code>DEBUG_ON_CAT</code> if Custom Logging is
     * enabled for the category or <code>DEBUG_ON_DEVICE</code> if Custom
     * Logging is enabled specifically for the device.
     * 
     * @param category
     *            the category of the message for the specified deviceType and
     *            the specified deviceId
     * @param deviceType
     *            the device type of the interested instance
     * @param deviceId
     *            the id that uniquely identifies a device whitin a server
     * @param logLevel System Administrator top-level Custom Logging flag
     * @return <code>DEBUG_OFF</code> if Logging is not enabled for the
     *         specified parameters whithin this output module,
     *         <code>DEBUG_ON_CAT</code> if Custom Logging is enabled for the
     *         category or <code>DEBUG_ON_DEVICE</code> if Custom Logging is
     *         enabled specifically for the device.
     */
    protected int isDebugOn(String category, String deviceType, String deviceId, int logLevel, int detailLevel) {
        // Default reports device-specific logging for every call, so the device entry points
        // always deliver and pass DEBUG_ON_DEVICE on as debugOnType.
        return DEBUG_ON_DEVICE;
    }

    /**
     * Return synchronous custom logging flag for specified category in this
     * output
     * 
     * @return synchronous custom logging flag
     */
    protected boolean isDebugOff(String category) {
        // Default never reports a category as switched off.
        return false;
    }

    /**
     * Return synchronous custom logging flag for specified device in this output
     * 
     * @return synchronous custom logging flag
     */
    protected boolean isDebugOff(String category, String deviceType, String deviceId) {
        // Same default for the device-qualified check: never switched off.
        return false;
    }

    /**
     * sends a log with the specified parameters to this output referring to the
     * concluded debugging level. Should be used in synchronous mode.
     * 
     * @param category
     *            the message category
     * @param level the log level
     * @param detailLevel the log detail level
     * @param message
     *            the message to log
     * @param exception
     *            an exception associated with the message (may be
     *            <code>null</code>)
     */
    protected void sendLog1(String category, int level, int detailLevel,
            String message, Throwable exception) {
        // The filter runs before sendLog, so a rejected message costs only this call. The
        // exception is passed through untouched and may be null.
        if (isDebugOn(category, level, detailLevel))
            sendLog(category, level, message, exception);
    }

    /**
     * sends a log with the specified parameters to this output referring to the
     * concluded debugging level and the specified device id. Custom debugging
     * flags may be ignored on this level.
     * 
     * @param category
     *            the message category
     * @param deviceType
     *            the device type of the interested instance
     * @param deviceId
     *            the id that uniquely identifies a device whitin a server
     * @param level
     *            level
     * @param detailLevel
     *            detail level
     * @param message
     *            the message to log
     * @param exception
     *            an exception associated with the message (may be
     *            <code>null</code>)
     */
    protected void sendLog1(String category, String deviceType, String deviceId, int level, int detailLevel,
            String message, Throwable exception) {
        // The flag is kept and forwarded as debugOnType, so the output can tell whether the
        // category or the device enabled the message.
        int debugType = isDebugOn(category, deviceType, deviceId, level, detailLevel);
        // Any nonzero result, DEBUG_ALL included, counts as enabled.
        if (debugType != DEBUG_OFF)
            sendLog(category, deviceType, deviceId, level, message, exception, debugType);
    }

    /**
     * sends the string concatentation of <code>m1</code> and <code>m2</code>
     * to this output with the specified parameters. Should be used in
     * synchronous mode.
     * 
     * @param category
     *            the message category
     * @param level the log level
     * @param detailLevel the log detail level
     * @param m1
     *            the first message to concatenate
     * @param m2
     *            the second message to concatenate
     */
    protected void sendLog2(String category, int level, int detailLevel,
            Object m1, Object m2) {
        // Arguments are converted only after the filter accepts, so toString on m1 and m2 never
        // runs for a rejected message. The multi-part forms always pass a null exception.
        if (isDebugOn(category, level, detailLevel))
            sendLog(category, level, formatObject(m1)
                    + formatObject(m2), null);
    }

    /**
     * sends the string concatentation of <code>m1</code> and <code>m2</code>
     * to this output with the specified parameters. Should be used in
     * asynchronous mode.
     * 
     * @param category
     *            the message category
     * @param deviceType
     *            the device type of the interested instance
     * @param deviceId
     *            the id that uniquely identifies a device whitin a server
     * @param level
     *            level
     * @param detailLevel
     *            detail level
     * @param m1
     *            the first message to concatenate
     * @param m2
     *            the second message to concatenate
     */
    protected void sendLog2(String category, String deviceType, String deviceId, int level, int detailLevel,
            Object m1, Object m2) {
        // Same filter-then-format order as the plain form, with the device flag carried through to
        // sendLog.
        int debugType = isDebugOn(category, deviceType, deviceId, level, detailLevel);
        if (debugType != DEBUG_OFF)
            sendLog(category, deviceType, deviceId, level, formatObject(m1)
                    + formatObject(m2), null, debugType);
    }

    /**
     * sends the string concatentation of <code>m1</code>, <code>m2</code>
     * and <code>m3</code> to this output with the specified parameters.
     * Should be used in synchronous mode.
     * 
     * @param category
     *            the message category
     * @param level the log level
     * @param detailLevel the log detail level
     * @param m1
     *            the first message to concatenate
     * @param m2
     *            the second message to concatenate
     * @param m3
     *            the third message to concatenate
     */
    protected void sendLog3(String category, int level, int detailLevel,
            Object m1, Object m2, Object m3) {
        // Example: m1 "id=", m2 7 and m3 null give the message "id=7null", because formatObject
        // turns null into the text null instead of failing.
        if (isDebugOn(category, level, detailLevel))
            sendLog(category, level, formatObject(m1)
                    + formatObject(m2) + formatObject(m3), null);
    }

    /**
     * sends the string concatentation of <code>m1</code>, <code>m2</code>
     * and <code>m3</code> to this output with the specified parameters.
     * Should be used in asynchronous mode.
     * 
     * @param category
     *            the message category
     * @param deviceType
     *            the device type of the interested instance
     * @param deviceId
     *            the id that uniquely identifies a device whitin a server
     * @param level
     *            level
     * @param detailLevel
     *            detail level
     * @param m1
     *            the first message to concatenate
     * @param m2
     *            the second message to concatenate
     * @param m3
     *            the third message to concatenate
     */
    protected void sendLog3(String category, String deviceType, String deviceId, int level, int detailLevel,
            Object m1, Object m2, Object m3) {
        // Parts are joined with no separator, so the caller must supply any spaces.
        int debugType = isDebugOn(category, deviceType, deviceId, level, detailLevel);
        if (debugType != DEBUG_OFF)
            sendLog(category, deviceType, deviceId, level, formatObject(m1)
                    + formatObject(m2) + formatObject(m3), null,
                    debugType);
    }

    /**
     * sends the string concatentation of <code>m1</code>, <code>m2</code>,
     * <code>m3</code> and <code>m4</code> to this output with the specified
     * parameters. Should be used in synchronous mode.
     * 
     * @param category
     *            the message category
     * @param level the log level
     * @param detailLevel the log detail level
     * @param m1
     *            the first message to concatenate
     * @param m2
     *            the second message to concatenate
     * @param m3
     *            the third message to concatenate
     * @param m4
     *            the fourth message to concatenate
     */
    protected void sendLog4(String category, int level, int detailLevel,
            Object m1, Object m2, Object m3, Object m4) {
        // Concatenation runs left to right: m1 always starts the message and m4 ends it.
        if (isDebugOn(category, level, detailLevel))
            sendLog(category, level, formatObject(m1)
                    + formatObject(m2) + formatObject(m3)
                    + formatObject(m4), null);
    }

    /**
     * sends the string concatentation of <code>m1</code>, <code>m2</code>,
     * <code>m3</code> and <code>m4</code> to this output with the specified
     * parameters. Should be used in asynchronous mode.
     * 
     * @param category
     *            the message category
     * @param deviceType
     *            the device type of the interested instance
     * @param deviceId
     *            the id that uniquely identifies a device whitin a server
     * @param level
     *            level
     * @param detailLevel
     *            detail level
     * @param m1
     *            the first message to concatenate
     * @param m2
     *            the second message to concatenate
     * @param m3
     *            the third message to concatenate
     * @param m4
     *            the fourth message to concatenate
     */
    protected void sendLog4(String category, String deviceType, String deviceId, int level, int detailLevel,
            Object m1, Object m2, Object m3, Object m4) {
        // As in the other device forms, only DEBUG_OFF drops the message.
        int debugType = isDebugOn(category, deviceType, deviceId, level, detailLevel);
        if (debugType != DEBUG_OFF)
            sendLog(category, deviceType, deviceId, level, formatObject(m1)
                    + formatObject(m2) + formatObject(m3)
                    + formatObject(m4), null, debugType);
    }

    /**
     * sends the string concatentation of <code>m1</code>, <code>m2</code>,
     * <code>m3</code>, <code>m4</code> and <code>m5</code> to this output
     * with the specified parameters. Should be used in synchronous mode.
     * 
     * @param category
     *            the message category
     * @param level the log level
     * @param detailLevel the log detail level
     * @param m1
     *            the first message to concatenate
     * @param m2
     *            the second message to concatenate
     * @param m3
     *            the third message to concatenate
     * @param m4
     *            the fourth message to concatenate
     * @param m5
     *            the fifth message to concatenate
     */
    protected void sendLog5(String category, int level, int detailLevel,
            Object m1, Object m2, Object m3, Object m4, Object m5) {
        // Array arguments are expanded by formatObject; for example, an m3 of new int[]{4, 5}
        // contributes "int[2] = [4, 5]".
        if (isDebugOn(category, level, detailLevel))
            sendLog(category, level, formatObject(m1)
                    + formatObject(m2) + formatObject(m3)
                    + formatObject(m4) + formatObject(m5), null);
    }

    /**
     * sends the string concatentation of <code>m1</code>, <code>m2</code>,
     * <code>m3</code>, <code>m4</code> and <code>m5</code> to this output
     * with the specified parameters. Should be used in asynchronous mode.
     * 
     * @param category
     *            the message category
     * @param deviceType
     *            the device type of the interested instance
     * @param deviceId
     *            the id that uniquely identifies a device whitin a server
     * @param level
     *            level
     * @param detailLevel
     *            detail level
     * @param m1
     *            the first message to concatenate
     * @param m2
     *            the second message to concatenate
     * @param m3
     *            the third message to concatenate
     * @param m4
     *            the fourth message to concatenate
     * @param m5
     *            the fifth message to concatenate
     */
    protected void sendLog5(String category, String deviceType, String deviceId, int level, int detailLevel,
            Object m1, Object m2, Object m3, Object m4, Object m5) {
        // The device id is not added to the message text; it reaches the output only as a separate
        // argument for the header.
        int debugType = isDebugOn(category, deviceType, deviceId, level, detailLevel);
        if (debugType != DEBUG_OFF)
            sendLog(category, deviceType, deviceId, level, formatObject(m1)
                    + formatObject(m2) + formatObject(m3)
                    + formatObject(m4) + formatObject(m5), null,
                    debugType);
    }

    /**
     * sends the string concatentation of <code>m1</code>, <code>m2</code>,
     * <code>m3</code>, <code>m4</code>, <code>m5</code> and
     * <code>m6</code> to this output with the specified parameters. Should be
     * used in synchronous mode.
     * 
     * @param category
     *            the message category
     * @param level the log level
     * @param detailLevel the log detail level
     * @param m1
     *            the first message to concatenate
     * @param m2
     *            the second message to concatenate
     * @param m3
     *            the third message to concatenate
     * @param m4
     *            the fourth message to concatenate
     * @param m5
     *            the fifth message to concatenate
     * @param m6
     *            the sixth message to concatenate
     */
    protected void sendLog6(String category, int level, int detailLevel,
            Object m1, Object m2, Object m3, Object m4, Object m5, Object m6) {
        // Each argument goes through formatObject separately, so one array argument does not
        // affect how its neighbours are rendered.
        if (isDebugOn(category, level, detailLevel))
            sendLog(category, level, formatObject(m1)
                    + formatObject(m2) + formatObject(m3)
                    + formatObject(m4) + formatObject(m5)
                    + formatObject(m6), null);
    }

    /**
     * sends the string concatentation of <code>m1</code>, <code>m2</code>,
     * <code>m3</code>, <code>m4</code>, <code>m5</code> and
     * <code>m6</code> to this output with the specified parameters. Should be
     * used in synchronous mode.
     * 
     * @param category
     *            the message category
     * @param deviceType
     *            the device type of the interested instance
     * @param deviceId
     *            the id that uniquely identifies a device whitin a server
     * @param level
     *            level
     * @param detailLevel
     *            detail level
     * @param m1
     *            the first message to concatenate
     * @param m2
     *            the second message to concatenate
     * @param m3
     *            the third message to concatenate
     * @param m4
     *            the fourth message to concatenate
     * @param m5
     *            the fifth message to concatenate
     * @param m6
     *            the sixth message to concatenate
     */
    protected void sendLog6(String category, String deviceType, String deviceId, int level, int detailLevel,
            Object m1, Object m2, Object m3, Object m4, Object m5, Object m6) {
        // Filter first, then format: an expensive toString in m1 to m6 costs nothing when the
        // result is DEBUG_OFF.
        int debugType = isDebugOn(category, deviceType, deviceId, level, detailLevel);
        if (debugType != DEBUG_OFF)
            sendLog(category, deviceType, deviceId, level, formatObject(m1)
                    + formatObject(m2) + formatObject(m3)
                    + formatObject(m4) + formatObject(m5)
                    + formatObject(m6), null, debugType);
    }

    /**
     * sends the string concatentation of <code>m1</code>, <code>m2</code>,
     * <code>m3</code>, <code>m4</code>, <code>m5</code>, <code>m6</code>
     * and <code>m7</code> to this output with the specified parameters. Should
     * be used in synchronous mode.
     * 
     * @param category
     *            the message category
     * @param level the log level
     * @param detailLevel the log detail level
     * @param m1
     *            the first message to concatenate
     * @param m2
     *            the second message to concatenate
     * @param m3
     *            the third message to concatenate
     * @param m4
     *            the fourth message to concatenate
     * @param m5
     *            the fifth message to concatenate
     * @param m6
     *            the sixth message to concatenate
     * @param m7
     *            the seventh message to concatenate
     */
    protected void sendLog7(String category, int level, int detailLevel,
            Object m1, Object m2, Object m3, Object m4, Object m5, Object m6,
            Object m7) {
        // Seven parts joined in order with no separator; the exception argument is again null.
        if (isDebugOn(category, level, detailLevel))
            sendLog(category, level, formatObject(m1)
                    + formatObject(m2) + formatObject(m3)
                    + formatObject(m4) + formatObject(m5)
                    + formatObject(m6) + formatObject(m7), null);
    }

    /**
     * sends the string concatentation of <code>m1</code>, <code>m2</code>,
     * <code>m3</code>, <code>m4</code>, <code>m5</code>, <code>m6</code>
     * and <code>m7</code> to this output with the specified parameters. Should
     * be used in synchronous mode.
     * 
     * @param category
     *            the message category
     * @param deviceType
     *            the device type of the interested instance
     * @param deviceId
     *            the id that uniquely identifies a device whitin a server
     * @param level
     *            level
     * @param detailLevel
     *            detail level
     * @param m1
     *            the first message to concatenate
     * @param m2
     *            the second message to concatenate
     * @param m3
     *            the third message to concatenate
     * @param m4
     *            the fourth message to concatenate
     * @param m5
     *            the fifth message to concatenate
     * @param m6
     *            the sixth message to concatenate
     * @param m7
     *            the seventh message to concatenate
     */
    protected void sendLog7(String category, String deviceType, String deviceId, int level, int detailLevel,
            Object m1, Object m2, Object m3, Object m4, Object m5, Object m6, Object m7) {
        // The debugType returned for this call is the one forwarded, not a fixed constant, so an
        // overriding isDebugOn controls the value the output sees.
        int debugType = isDebugOn(category, deviceType, deviceId, level, detailLevel);
        if (debugType != DEBUG_OFF)
            sendLog(category, deviceType, deviceId, level, formatObject(m1)
                    + formatObject(m2) + formatObject(m3)
                    + formatObject(m4) + formatObject(m5)
                    + formatObject(m6) + formatObject(m7), null,
                    debugType);
    }

    /**
     * sends the string concatentation of <code>m1</code>, <code>m2</code>,
     * <code>m3</code>, <code>m4</code>, <code>m5</code>,
     * <code>m6</code>, <code>m7</code> and <code>m8</code> to this output
     * with the specified parameters. Should be used in synchronous mode.
     * 
     * @param category
     *            the message category
     * @param level the log level
     * @param detailLevel the log detail level
     * @param m1
     *            the first message to concatenate
     * @param m2
     *            the second message to concatenate
     * @param m3
     *            the third message to concatenate
     * @param m4
     *            the fourth message to concatenate
     * @param m5
     *            the fifth message to concatenate
     * @param m6
     *            the sixth message to concatenate
     * @param m7
     *            the seventh message to concatenate
     * @param m8
     *            the eighth message to concatenate
     */
    protected void sendLog8(String category, int level, int detailLevel,
            Object m1, Object m2, Object m3, Object m4, Object m5, Object m6,
            Object m7, Object m8) {
        // Widest plain form; callers needing more parts must pre-join them, since no form takes
        // more than eight.
        if (isDebugOn(category, level, detailLevel))
            sendLog(category, level, formatObject(m1)
                    + formatObject(m2) + formatObject(m3)
                    + formatObject(m4) + formatObject(m5)
                    + formatObject(m6) + formatObject(m7)
                    + formatObject(m8), null);
    }

    /**
     * sends the string concatentation of <code>m1</code>, <code>m2</code>,
     * <code>m3</code>, <code>m4</code>, <code>m5</code>,
     * <code>m6</code>, <code>m7</code> and <code>m8</code> to this output
     * with the specified parameters. Should be used in synchronous mode.
     * 
     * @param category
     *            the message category
     * @param deviceType
     *            the device type of the interested instance
     * @param deviceId
     *            the id that uniquely identifies a device whitin a server
     * @param level
     *            level
     * @param detailLevel
     *            detail level
     * @param m1
     *            the first message to concatenate
     * @param m2
     *            the second message to concatenate
     * @param m3
     *            the third message to concatenate
     * @param m4
     *            the fourth message to concatenate
     * @param m5
     *            the fifth message to concatenate
     * @param m6
     *            the sixth message to concatenate
     * @param m7
     *            the seventh message to concatenate
     * @param m8
     *            the eighth message to concatenate
     */
    protected void sendLog8(String category, String deviceType, String deviceId, int level, int detailLevel,
            Object m1, Object m2, Object m3, Object m4, Object m5, Object m6, Object m7, Object m8) {
        // Same pattern with eight parts; filtering happens once, before any of them is converted.
        int debugType = isDebugOn(category, deviceType, deviceId, level, detailLevel);
        if (debugType != DEBUG_OFF)
            sendLog(category, deviceType, deviceId, level, formatObject(m1)
                    + formatObject(m2) + formatObject(m3)
                    + formatObject(m4) + formatObject(m5)
                    + formatObject(m6) + formatObject(m7)
                    + formatObject(m8), null, debugType);
    }

    /**
     * sends a log with the specified parameters to this output. Only the
     * parameters are passed, debugging checks are performed by the calling
     * method.
     * 
     * @param category
     *            the message category
     * @param level the log level
     * @param message
     *            the message to log
     * @param exception
     *            an exception associated with the message (may be
     *            <code>null</code>)
     */
    protected abstract void sendLog(String category, int level, String message, Throwable exception);

    /**
     * sends a log with the specified parameters to this output. Only the
     * parameters are passed, debugging checks are performed by the calling
     * method.
     * 
     * @param category
     *            the message category
     * @param deviceType
     *            the device type of the interested instance
     * @param deviceId
     *            the id that uniquely identifies a device whitin a server
     * @param level
     *            level
     * @param message
     *            the message to log
     * @param exception
     *            an exception associated with the message (may be
     *            <code>null</code>)
     * @param debugOnType
     * 			  debug on type
     */
    public abstract void sendLog(String category, String deviceType, String deviceId, int level, String message, Throwable exception,
            int debugOnType);

    /**
     * Turns one argument into text. Null becomes "null". An array becomes its component type name
     * and length, followed by its elements only when it has between 1 and 49 of them. Anything
     * else uses its own toString.
     */
    private String formatObject(Object obj) {
        if (obj == null)
            return "null";
        Class c = obj.getClass();
        if (c.isArray()) {
            int len = Array.getLength(obj);
            // Initial capacity estimates 16 characters for the prefix plus 16 per element; the
            // buffer grows if that is too small.
            StringBuffer ret = new StringBuffer(16 + len * 16);
            // Example: a String[3] starts as "java.lang.String[3]"; for primitive arrays getName
            // gives names such as int.
            ret.append(c.getComponentType().getName()).append('[').append(len).append(']');
            // Empty arrays and arrays of 50 or more elements stop after the type and length, so a
            // 100-element int array prints only as "int[100]".
            if (len > 0 && len < 50) {
                // Elements go through formatObject again, so nested arrays and null elements are
                // handled the same way. Example: new Object[]{null, new int[]{1}} gives
                // "java.lang.Object[2] = [null, int[1] = [1]]".
                ret.append(" = [").append(formatObject(Array.get(obj, 0)));
                // Starting at index 1 puts ", " only between elements, never before the first.
                for (int i = 1; i < len; i++)
                    ret.append(", ").append(formatObject(Array.get(obj, i)));
                ret.append(']');
            }
            return ret.toString();
        }
        // Non-array objects rely entirely on their own toString.
        return obj.toString();
    }

    /**
     * flushes cached log to the output. This method should be invoked prior to
     * exitting.
     */
    public void flush() {}

    /**
     * closes all opened streams associated with this output.
     */
    public void close() {}

    /**
     * Replaces only the first occurrence of toReplace, and returns text unchanged when toReplace
     * does not occur. Example: replace("[{category}]", "{category}", "net") gives "[net]". A null
     * str is inserted as the text null by string concatenation.
     */
    protected static String replace(String text, String toReplace, String str) {
        int idx = text.indexOf(toReplace);
        if (idx < 0)
            return text;
        return text.substring(0, idx) + str + text.substring(idx + toReplace.length());
    }

    /**
     * Writes the level, category and device parts in that order, each followed by one space, and
     * leaves out any part that formats to an empty string. Example with the default templates,
     * level 2, category "net", type "gw", id "7" and debugOn true: "[*** ERROR ***] [net] [gw/7]
     * ".
     */
    protected void formatHeader(String category, String deviceType, String deviceID, int level, boolean debugOn, StringWriter sw) {
        // The level part is empty for levels below MIN_LEVEL_NAME_LOGGED, which drops it together
        // with its trailing space.
        String currentValue = formatLevel(level);
        if (currentValue.length() > 0) {
            sw.write(currentValue);
            sw.write(' ');
        }
        // Empty only when the category template is empty, or when it is exactly "{category}" and
        // the category is an empty string.
        currentValue = formatCategory(category);
        if (currentValue.length() > 0) {
            sw.write(currentValue);
            sw.write(' ');
        }
        // Without a device type this part is empty and nothing is written for it.
        currentValue = formatDeviceID(deviceType, deviceID, debugOn);
        if (currentValue.length() > 0) {
            sw.write(currentValue);
            sw.write(' ');
        }
    }

    /**
     * Produces the same text as the StringWriter form but appends it to a StringBuffer; keep the
     * two in step so all outputs format headers the same way.
     */
    protected void formatHeader(String category, String deviceType, String deviceID, int level, boolean debugOn, StringBuffer sb) {
        String currentValue = formatLevel(level);
        if (currentValue.length() > 0)
            sb.append(currentValue).append(' ');
        currentValue = formatCategory(category);
        if (currentValue.length() > 0)
            sb.append(currentValue).append(' ');
        currentValue = formatDeviceID(deviceType, deviceID, debugOn);
        if (currentValue.length() > 0)
            sb.append(currentValue).append(' ');
    }

    /**
     * Example with the default minimum of 1: level 0 gives an empty string and level 1 gives "[***
     * WARN ***]". Any level at or above the minimum must be at most 5 so that index level + 1
     * stays inside LOG_LEVELS_EXT.
     */
    private String formatLevel(int level) {
        if (level >= MIN_LEVEL_NAME_LOGGED)
            return replace(DEBUG_LEVEL_FORMAT, "{level}", LOG_LEVELS_EXT[level+1]);
        return "";
    }

    /**
     * A null category is written as null by replace's concatenation, for example "[null]" with the
     * default template.
     */
    private String formatCategory(String category) {
        return replace(CATEGORY_FORMAT, "{category}", category);
    }

    /**
     * Returns an empty string whenever deviceType is null, regardless of deviceID.
     */
    private String formatDeviceID(String deviceType, String deviceID, boolean debugOn) {
        if (deviceType != null) {
            // The type is filled in before the id, each by a first-occurrence replace.
            String ret = replace(DEVICE_ID_FORMAT, "{device.type}", deviceType);
            // When DeviceLog.ANONYMOUS_MODE is set and debugOn is false, the id shown is whatever
            // Util.tempDeviceId returns for it; otherwise the id is used exactly as given.
            return replace(ret, "{device.id}",
                    DeviceLog.ANONYMOUS_MODE && !debugOn ? Util.tempDeviceId(deviceID) : deviceID);
        }
        return "";
    }
}
