/*
 * Times nested events as a stack. msg pushes an entry stamped with the current time, and send pops
 * the newest one. A popped inner entry's elapsed-time text is folded into its parent's
 * sub-message, so only the outermost entry is sent as a log message. flush unwinds all open
 * entries the same way.
 */
package com.velberen.ascs;

import com.alphablox.util.Message;

import java.util.ArrayList;
import java.util.List;

/**
 * Facility to track and log the completion time of an event.
 */
public class LogCompletion {

	private class LogEntry {
		private long start = 0;
		private String msg = "";
		private String subMsg = "";

		public LogEntry(String msg) {
			this.start = System.currentTimeMillis();
			this.msg = msg;
		}

		public String toString() {
			long now = System.currentTimeMillis();
			// Seconds are the remainder after minutes. For example, 125340 ms prints as
			// "2mn 5s 340ms".
			long sec = (now - this.start)/1000;
			long ms = (now - this.start) - (sec * 1000);
			String ret = (this.msg + ": completed in " + sec/60 + "mn " + sec % 60 + "s " + ms + "ms");
			if (subMsg.length() > 0) {
				ret += (" (" + subMsg + ")");
			}
			return ret;
		}

		public void appendSubmsg(String str) {
			// The first sub-message is taken as is, and later ones are joined with a comma, so "a"
			// then "b" gives "a, b".
			if (subMsg.length() == 0) {
				subMsg = str;	
			} else {
				subMsg += (", " + str);
			}
		}
	}

	private List entries = null;

	public LogCompletion() {
		entries = new ArrayList();		
	}

	public void reset() {
		entries.clear();
	}

	public void msg(String m) {
		LogEntry le = new LogEntry(m);
		entries.add(le);
	}

	public void send() {
		try {
		  synchronized(entries) {
			if (entries.isEmpty())
				return;
			
			LogEntry crt = (LogEntry) entries.remove(entries.size()-1);
			// Only the last remaining entry reaches the log, and its text already carries any
			// finished inner entries in parentheses.
			if (entries.isEmpty()) {
				Message msg = new Message(2, "rpmadapter", crt.toString());
				msg.send();
			} else {
				String str = crt.toString();
				LogEntry prev = (LogEntry) entries.get(entries.size()-1);
				prev.appendSubmsg(str);
			}
		  }
		} catch(Exception e) {} // ignore exceptions
	}

	/**
	 * Sends at once without touching the stack, and a null text is logged as "???".
	 */
	public void logMsg(String m) {
		Message msg = new Message(2, "rpmadapter", (m != null ? m : "???"));
		msg.send();
	}

	public void flush() {
		try {
	
		  synchronized(entries) {
			// Popping from the end folds each entry into the one below it before that one is
			// popped, so inner timings nest into outer ones.
			while (!entries.isEmpty()) {
				LogEntry crt = (LogEntry) entries.remove(entries.size()-1);
				if (entries.isEmpty()) {
					Message msg = new Message(2, "rpmadapter", crt.toString());
					msg.send();
				} else {
					String str = crt.toString();
					LogEntry prev = (LogEntry) entries.get(entries.size()-1);
					prev.appendSubmsg(str);
				}
			}
		  }
		} catch(Exception e) {} // ignore exceptions
	}
}
