/*
 * Installed as an uncaught exception handler, it renders the throwable's stack trace to text, also
 * prints it to standard error, starts ErrorActivity with the trace in the "stack" extra, and ends
 * the process with exit status 1.
 */
package com.e1c.mobile;

import android.content.Intent;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Specialized handler for reporting crashes.
 */
public final class CrashHandler implements Thread.UncaughtExceptionHandler {
    public final E1cApplication app;

    public CrashHandler(E1cApplication e1cApplication) {
        this.app = e1cApplication;
    }

    public void uncaughtException(Thread thread, Throwable throwable) {
        E1cApplication app = this.app;

		StringWriter writer = new StringWriter();
		PrintWriter printWriter = new PrintWriter(writer);

		throwable.printStackTrace(printWriter);

		throwable.printStackTrace();

        Intent intent = new Intent(app, ErrorActivity.class);

		// FLAG_ACTIVITY_NEW_TASK is required because the start comes from an application context
		// rather than an activity.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("stack", writer.toString());
        intent.setPackage(app.getPackageName());
        app.startActivity(intent);
        System.exit(1);
    }
}
