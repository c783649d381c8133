package ru.evrivia.sdk.util;

import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Pattern;

import ru.evrivia.sdk.Evrivia;
import ru.evrivia.sdk.SdkConstants;

/**
 * Log of the SDK. Warnings and errors always go to logcat, the rest only when
 * {@link SdkConstants#LOGGING_ENABLED}. Once the VAST model has set a log level, lines of that
 * level (BRIEF: info and up, FULL: debug and up, ALL: every line) that match the log filter are
 * also written to a log file in {@link #getLoggingDir()}; processLogSending hands finished files
 * to LogUploadTask.
 */
public class Logger {

    private static final String ACTIVE_SUFFIX = ".tmp";

    private static LogLevel logLevel;
    private static Pattern logFilter;
    /**
     * File being written, its name ends with ".tmp" until processLogSending finishes it.
     */
    private static File activeLog;

    public static void v(String tag, String msg) {
        log(Log.VERBOSE, tag, msg, null);
    }

    public static void d(String tag, String msg) {
        log(Log.DEBUG, tag, msg, null);
    }

    public static void i(String tag, String msg) {
        log(Log.INFO, tag, msg, null);
    }

    public static void w(String tag, String msg) {
        log(Log.WARN, tag, msg, null);
    }

    public static void e(String tag, String msg) {
        log(Log.ERROR, tag, msg, null);
    }

    public static void e(String tag, String msg, Throwable tr) {
        log(Log.ERROR, tag, msg, tr);
    }

    /**
     * @return prefix of a log line for the request, empty when there is no request id
     */
    public static String formatRequestId(Long requestId) {
        return requestId == null ? "" : "[" + requestId + "] ";
    }

    public static File getLoggingDir() {
        return new File(Evrivia.getContext().getFilesDir(), SdkConstants.DEVICE_LOG_DIR);
    }

    /**
     * Applies the log settings a VAST model carries.
     *
     * @param level  level of the log file, null writes no file
     * @param filter regular expression a line ("tag: message") must contain to be written, null
     *               for every line
     */
    public static synchronized void setLogSettings(LogLevel level, String filter) {
        logLevel = level;
        logFilter = filter == null ? null : Pattern.compile(filter);
    }

    /**
     * Finishes the current log file and starts the upload of the finished files. At level BRIEF a
     * log is only sent after an error, otherwise it is dropped.
     *
     * @param error true when the ad ended with an error
     */
    public static void processLogSending(boolean error) {
        synchronized (Logger.class) {
            if (activeLog != null) {
                String name = activeLog.getName();
                if (error || logLevel != LogLevel.BRIEF) {
                    activeLog.renameTo(new File(activeLog.getParentFile(),
                            name.substring(0, name.length() - ACTIVE_SUFFIX.length())));
                } else {
                    activeLog.delete();
                }
                activeLog = null;
            }
        }
        new LogUploadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private static void log(int priority, String tag, String msg, Throwable tr) {
        if (SdkConstants.LOGGING_ENABLED || priority >= Log.WARN) {
            Log.println(priority, tag, tr == null ? msg : msg + '\n' + Log.getStackTraceString(tr));
        }
        synchronized (Logger.class) {
            if (logLevel == null || priority < minPriority(logLevel)
                    || (logFilter != null && !logFilter.matcher(tag + ": " + msg).find())) {
                return;
            }
            PrintWriter writer = null;
            try {
                if (activeLog == null) {
                    File dir = getLoggingDir();
                    dir.mkdirs();
                    activeLog = new File(dir, "log_" + System.currentTimeMillis() + ".log" + ACTIVE_SUFFIX);
                }
                writer = new PrintWriter(new FileWriter(activeLog, true));
                writer.println(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date())
                        + " " + "??VDIWEA".charAt(priority) + "/" + tag + ": " + msg);
                if (tr != null) {
                    tr.printStackTrace(writer);
                }
            } catch (IOException e) {
                Log.e("Logger", "Couldn't write log file: " + e.getMessage());
            } finally {
                if (writer != null) {
                    writer.close();
                }
            }
        }
    }

    private static int minPriority(LogLevel level) {
        switch (level) {
            case BRIEF:
                return Log.INFO;
            case FULL:
                return Log.DEBUG;
            default:
                return Log.VERBOSE;
        }
    }
}
