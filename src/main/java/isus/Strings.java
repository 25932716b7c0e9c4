package isus;

import isus.shared.Tracer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

// Localised strings. Each language has a table Strings_<lcid>.properties in this
// package (read as UTF-8). 1033 (English) is the default and the fallback for an
// unknown language and for a key missing from the current language's table.
// getString and getUIString look in the same table; a missing key returns the key itself.

public class Strings {

	public static final String DEFAULT_LANGUAGE = "1033";
	private static final String DEFAULT_FONT = "Dialog";

	private static final Map<String, Properties> m_tables = new HashMap<String, Properties>();
	private static String m_language = DEFAULT_LANGUAGE;

	public static synchronized void setLanguage(String lcid) {
		String lang = DEFAULT_LANGUAGE;

		if (lcid != null) {
			try {
				lang = String.valueOf(Integer.parseInt(lcid.trim()));
			} catch (NumberFormatException nfe) {
				Tracer.trace(null, "Strings.setLanguage: non-numeric language '" + lcid + "', using " + DEFAULT_LANGUAGE);
			}
		}

		if (getTable(lang) == null) {
			Tracer.trace(null, "Strings.setLanguage: no strings for language " + lang + ", using " + DEFAULT_LANGUAGE);
			lang = DEFAULT_LANGUAGE;
		}
		m_language = lang;
	}

	public static String getString(String key) {
		return lookup(key);
	}

	public static String getUIString(String key) {
		return lookup(key);
	}

	public static String getFont() {
		return DEFAULT_FONT;
	}

	private static synchronized String lookup(String key) {
		if (key == null)
			return "";

		Properties table = getTable(m_language);
		String value = (table != null) ? table.getProperty(key) : null;

		if (value == null && !DEFAULT_LANGUAGE.equals(m_language)) {
			table = getTable(DEFAULT_LANGUAGE);
			if (table != null)
				value = table.getProperty(key);
		}
		return (value != null) ? value : key;
	}

	// Loads a language table once; returns null when the language has no table.
	private static Properties getTable(String lang) {
		if (m_tables.containsKey(lang))
			return m_tables.get(lang);

		Properties table = null;
		try (InputStream in = Strings.class.getResourceAsStream("Strings_" + lang + ".properties")) {
			if (in != null) {
				table = new Properties();
				table.load(new InputStreamReader(in, StandardCharsets.UTF_8));
			}
		} catch (IOException ioe) {
			Tracer.traceException(ioe);
			table = null;
		}
		m_tables.put(lang, table);
		return table;
	}
}
