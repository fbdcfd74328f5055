/*
 * Writes each accepted message as one line to the standard output stream captured when the object
 * is built, followed by the exception's stack trace if there is one. A message passes when its
 * detail level is at or below the constructor's threshold; device checks keep the inherited
 * defaults. Each line holds an optional timestamp, the inherited header, an optional thread tag
 * and the message, in that order.
 */
package com.zalnoren.mprm.debug;

import java.io.PrintStream;
import java.util.Calendar;

/**
 * Class StdoutCommunicator prints each log to the standart out. If
 *  specified, each log could be transfered to a new line and varios
 *  details can be added to the log as date, thread id, device id, category...
 */
public class StdoutCommunicator extends LogCommunicator {

    private static final String WARNING = "WARN";
    private static final String ERROR = "ERROR";

    private final boolean timestamp;
    private final PrintStream out = System.out;

    public StdoutCommunicator(boolean perThread, String detailLevelStr, byte detailLevel, boolean timestamp) {
        super(perThread);
        try {
            // A non-null detailLevelStr overrides detailLevel. If it does not parse as a byte (for
            // example "200" or "abc"), the exception is swallowed and the inherited Byte.MAX_VALUE
            // stays.
            this.detailLevel = detailLevelStr == null ? detailLevel : Byte.parseByte(detailLevelStr);
        } catch (Exception e) {}
        this.timestamp = timestamp;
    }

    @Override
    protected boolean isDebugOn(String category, int logLevel, int detailLevel) {
        // With the default threshold of 127, every byte-range detail level passes.
        return detailLevel <= this.detailLevel;
    }

    @Override
    protected void sendLog(String category, int level, String message,
            Throwable exception) {
        // A null device type means the header gets no device part.
        sendLog(category, null, null, level, message, exception, DEBUG_ON_CAT);
    }

    @Override
    public void sendLog(String category, String deviceType, String deviceId, int level, String message,
            Throwable exception, int debugOnType) {
        StringBuffer sb = new StringBuffer(64);
        if (timestamp)
           sb.append('[').append(formatDate(Calendar.getInstance())).append("] ");
        // debugOn is always true here, so this output never substitutes Util.tempDeviceId for a
        // device id.
        formatHeader(category, deviceType, deviceId, level, true, sb);
        // The tag is the hex form of the current Thread object's hashCode.
        if (perThread)
            sb.append('[').append(Integer.toHexString(Thread.currentThread().hashCode()))
                .append("] ");
        if (message != null)
            sb.append(message);
        // Locking the stream keeps the line and its stack trace together with respect to other
        // writers that lock the same stream.
        synchronized(out) {
            out.println(sb.toString());
            if (exception != null)
                exception.printStackTrace(out);
        }
    }

    private String formatDate(Calendar calendar) {
        // Builds year-month-day hour:minute:second.millis with zero padding; Calendar months start
        // at 0, hence the + 1.
        return new StringBuffer().append(calendar.get(Calendar.YEAR)).append("-")
            .append(twoDigit(calendar.get(Calendar.MONTH) + 1)).append("-")
            .append(twoDigit(calendar.get(Calendar.DAY_OF_MONTH))).append(" ")
            .append(twoDigit(calendar.get(Calendar.HOUR_OF_DAY))).append(":")
            .append(twoDigit(calendar.get(Calendar.MINUTE))).append(":")
            .append(twoDigit(calendar.get(Calendar.SECOND))).append(".")
            .append(threeDigit(calendar.get(Calendar.MILLISECOND))).toString();
    }

    private String twoDigit(int num) {
        return new StringBuffer().append(num < 10 ? "0" : "")
            .append(num).toString();
    }

    private String threeDigit(int num) {
        // Pads to three digits: 5 gives "005", 42 gives "042", and 123 stays "123".
        return new StringBuffer().append(num < 10 ? "00" : (num < 100 ? "0" : ""))
            .append(num).toString();
    }

}
