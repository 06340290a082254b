/*
 * Keeps an in-memory, size-bounded queue of log entries at three levels and announces each
 * addition and eviction on the EventBus. Callers format text through the static info, warning and
 * error methods, which all go through addLogItem; getLog renders a device description followed by
 * every stored entry.
 */
package net.jalrono.connection.utils;

import android.os.Build;

import java.util.LinkedList;
import java.util.Locale;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.jalrono.base.utils.EventBus;
import net.jalrono.connection.models.LogItem;

public class ConnectionLog
{
	private static ConcurrentLinkedQueue<LogItem> logItems = new ConcurrentLinkedQueue<>();

	private ConnectionLog() {}

	public static LinkedList<LogItem> getLogItems()
	{
		// Returns a copy, so callers can iterate or modify it without touching the live queue.
		return new LinkedList<>(logItems);
	}

	public static String getLog()
	{
		StringBuilder sb = new StringBuilder();
		// The device line is built on each call and is never stored in the queue.
		sb.append(getDeviceInfo());
		sb.append('\n');

		for(LogItem logItem : logItems)
		{
			sb.append(logItem);
			sb.append('\n');
		}

		return sb.toString();
	}

	private static LogItem getDeviceInfo()
	{
		return new LogItem(0, String.format(Locale.US,
				"Running on %s (%s) %s, Android API %d, CPU_ABI %s, ver.%s(%d)",
				Build.MODEL, Build.BOARD, Build.BRAND, Build.VERSION.SDK_INT, Build.CPU_ABI, "6.0.2", 18120));
	}

	/**
	 * Takes the text as is, so a message containing % is not treated as a format string.
	 */
	public static void info(String msg)
	{
		addLogItem(0, msg);
	}

	public static void info(String message, Object... params)
	{
		addLogItem(0, String.format(message, params));
	}

	public static void warning(String tag, String message)
	{
		warning(tag, message, null);
	}

	public static void warning(String tag, String message, Throwable tr)
	{
		// Level 1 is a warning, 0 is info and 2 is an error.
		addLogItem(1, tr != null ? message + " " + tr : message);
	}

	public static void error(String tag, String message)
	{
		error(tag, message, null);
	}

	public static void error(String tag, String message, Throwable tr)
	{
		addLogItem(2, tr != null ? message + " " + tr : message);
	}

	private static void addLogItem(int level, String msg)
	{
		// The check runs before the add, so the queue tops out at 1001 entries: at 1001 the oldest
		// is evicted and the new one brings it back to 1001.
		if(logItems.size() > 1000)
		{
			LogItem oldestLogItem = logItems.remove();
			// Listeners are told about the eviction before the new entry's added event is posted.
			EventBus.post(new LogItemRemovedEvent(oldestLogItem));
		}

		LogItem newLogItem = new LogItem(level, msg);
		logItems.add(newLogItem);

		EventBus.post(new LogItemAddedEvent(newLogItem));
	}

	public static class LogItemAddedEvent
	{
		public final LogItem logItem;
		public LogItemAddedEvent(LogItem logItem)
		{
			this.logItem = logItem;
		}
	}

	public static class LogItemRemovedEvent
	{
		public final LogItem logItem;
		public LogItemRemovedEvent(LogItem logItem)
		{
			this.logItem = logItem;
		}
	}
}
