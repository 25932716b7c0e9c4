package isus;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

// One element of an HTTP header value. A value is a list of elements separated by ',';
// each element is "name=value" or "name", optionally followed by ';'-separated parameters,
// which are skipped. "UID=abc; path=/" gives one element with name "UID" and value "abc".
// An element without '=' has a null value.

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
	public static HeaderElement[] parse(String headerValue) throws IOException {
		List<HeaderElement> elements = new ArrayList<HeaderElement>();

		if (headerValue == null)
			return new HeaderElement[0];

		for (String text : headerValue.split(",")) {
			String pair = text.split(";")[0];
			int eq = pair.indexOf('=');
			String name = (eq >= 0) ? pair.substring(0, eq).trim() : pair.trim();

			if (name.length() > 0)
				elements.add(new HeaderElement(name, (eq >= 0) ? pair.substring(eq + 1).trim() : null));
		}
		return elements.toArray(new HeaderElement[elements.size()]);
	}
}
