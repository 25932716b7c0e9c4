package isus;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

// One element of an HTTP header value. A value is a list of elements separated by ','
// (outside double quotes); each element is "name=value" or "name", optionally followed by
// ';'-separated parameters, which are skipped. "UID=abc; path=/" gives one element
// with name "UID" and value "abc". An element without '=' has a null value.

public class HeaderElement {

	private String m_name;
	private String m_value;

	public HeaderElement(String name, String value) {
		m_name = name;
		m_value = value;
	}

	public String getName() {
		return m_name;
	}

	public String getValue() {
		return m_value;
	}

	// Returns the elements of a header value; a null or blank value gives an empty array.
	// Parsing is lenient: an unclosed quote runs to the end of the value.
	public static HeaderElement[] parse(String headerValue) throws IOException {
		List<HeaderElement> elements = new ArrayList<HeaderElement>();

		if (headerValue == null)
			return new HeaderElement[0];

		int len = headerValue.length();
		int start = 0;
		boolean quoted = false;

		for (int i = 0; i <= len; i++) {
			char c = (i < len) ? headerValue.charAt(i) : ',';

			if (c == '"' && i < len) {
				quoted = !quoted;
			} else if (c == '\\' && quoted && i + 1 < len) {
				i++;
			} else if (c == ',' && (!quoted || i == len)) {
				HeaderElement element = parseElement(headerValue.substring(start, Math.min(i, len)));
				if (element != null)
					elements.add(element);
				start = i + 1;
				quoted = false;
			}
		}
		return elements.toArray(new HeaderElement[elements.size()]);
	}

	// Parses "name=value; param=..." into an element, ignoring the parameters.
	private static HeaderElement parseElement(String text) {
		String pair = text;
		int semi = indexOutsideQuotes(pair, ';');

		if (semi >= 0)
			pair = pair.substring(0, semi);

		String name;
		String value = null;
		int eq = pair.indexOf('=');

		if (eq >= 0) {
			name = pair.substring(0, eq).trim();
			value = unquote(pair.substring(eq + 1).trim());
		} else {
			name = pair.trim();
		}

		if (name.length() == 0)
			return null;
		return new HeaderElement(name, value);
	}

	private static int indexOutsideQuotes(String s, char target) {
		boolean quoted = false;

		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '"')
				quoted = !quoted;
			else if (c == '\\' && quoted)
				i++;
			else if (c == target && !quoted)
				return i;
		}
		return -1;
	}

	private static String unquote(String s) {
		if (s.length() < 1 || s.charAt(0) != '"')
			return s;

		StringBuilder sb = new StringBuilder();
		for (int i = 1; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '\\' && i + 1 < s.length())
				sb.append(s.charAt(++i));
			else if (c == '"')
				break;
			else
				sb.append(c);
		}
		return sb.toString();
	}
}
