package com.galnofen.ramanitravels.more;

import android.content.Context;
import android.util.Log;

/**
 * Logs an uncaught exception under the screen's tag, then hands it on to the handler that was the
 * default before this one.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

	private final Context context;
	private final String tag;
	private final Thread.UncaughtExceptionHandler previousHandler;

	public CrashHandler(Context context, String tag) {
		this.context = context;
		this.tag = tag;
		this.previousHandler = Thread.getDefaultUncaughtExceptionHandler();
	}

	@Override
	public void uncaughtException(Thread thread, Throwable throwable) {
		Log.e(tag, "Uncaught exception in " + context.getClass().getSimpleName() + " on thread "
				+ thread.getName(), throwable);
		if (previousHandler != null) {
			previousHandler.uncaughtException(thread, throwable);
		}
	}
}
