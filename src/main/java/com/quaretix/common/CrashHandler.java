/*
 * Records uncaught exceptions in a file, then lets the previous default handler run. Call init
 * once with any Context. It keeps only the application context and installs the single instance as
 * the default handler unless it already is one, so repeated init calls never make it its own
 * previous handler. On a crash, uncaughtException appends a line with the time and thread name and
 * the stack trace to crash.log, then passes the exception on.
 */
package com.quaretix.common;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;

/**
 * Keeps each uncaught exception's stack trace in crash.log in the app's files folder, then hands
 * the exception on to the handler that was there before.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

    public static final String CRASH_LOG = "crash.log";

    private static final CrashHandler INSTANCE = new CrashHandler();

    private Context context;
    private Thread.UncaughtExceptionHandler previousHandler;

    private CrashHandler() {
    }

    public static CrashHandler getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        this.context = context.getApplicationContext();
        if (Thread.getDefaultUncaughtExceptionHandler() != this) {
            previousHandler = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        // FileWriter's true flag appends, so traces of earlier crashes stay in the log.
        try (PrintWriter writer = new PrintWriter(new FileWriter(new File(context.getFilesDir(), CRASH_LOG), true))) {
            writer.println(new Date() + " " + thread.getName());
            ex.printStackTrace(writer);
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (previousHandler != null) {
            previousHandler.uncaughtException(thread, ex);
        }
    }
}
