package com.velberen.ascs;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Trace output of the ASCS traffic. Before printing, the text of registered elements (the
 * password) and registered literals (the session id, the server version) are replaced, so a trace
 * can be kept and compared without secrets or values that change from run to run. Requests and
 * responses are traced only when the system property com.velberen.ascs.debug is "true".
 */
public class DebugUtils {

	private static final Map mTagSubstitutions = new LinkedHashMap();
	private static final Map mSubstitutions = new LinkedHashMap();

	/**
	 * The text of every element named tag, whatever its prefix, prints as replacement.
	 */
	public static synchronized void addTagSubstitution(String tag, String replacement) {
		mTagSubstitutions.put(tag, replacement);
	}

	/**
	 * Every occurrence of literal prints as name.
	 */
	public static synchronized void addSubstitution(String literal, String name) {
		if (literal != null && literal.length() > 0)
			mSubstitutions.put(literal, name);
	}

	private static synchronized String substitute(String text) {
		for (Object o : mTagSubstitutions.entrySet()) {
			Map.Entry e = (Map.Entry) o;
			String tag = Pattern.quote((String) e.getKey());
			Pattern p = Pattern.compile("(<(?:[\\w.-]+:)?" + tag + "(?:\\s[^>]*)?>)[^<]*(</(?:[\\w.-]+:)?"
					+ tag + ">)");
			text = p.matcher(text).replaceAll("$1" + Matcher.quoteReplacement((String) e.getValue()) + "$2");
		}
		for (Object o : mSubstitutions.entrySet()) {
			Map.Entry e = (Map.Entry) o;
			text = text.replace((String) e.getKey(), (String) e.getValue());
		}
		return text;
	}

	public static void substituteAndPrint(String label, String text) {
		println(label + ": " + substitute(text));
	}

	public static void println(String text) {
		System.err.println(text);
	}

	public static void printError(Exception e, String msg) {
		println(msg + ": " + e);
	}

	public static boolean getDoTestOutput() {
		return Boolean.getBoolean("com.velberen.ascs.debug");
	}
}
