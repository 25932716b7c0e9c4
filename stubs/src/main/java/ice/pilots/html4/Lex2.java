// Stand-in for part of the HTML rendering engine, which is not rebuilt here.
package ice.pilots.html4;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

/**
 * Reads the document's bytes and hands them to the DOMBuilder as text. Without a charset from
 * the server it decodes UTF-8; it does not look at meta or XML declarations.
 */
class Lex2 {
  private final DOMBuilder builder;
  private InputStream in;
  private String encoding;

  Lex2(DOMBuilder builder) { this.builder = builder; }

  void setInputStream(InputStream in, String charset) {
    this.in = in;
    this.encoding = charset != null && Charset.isSupported(charset) ? charset : "UTF-8";
  }

  void setLockedEncoding(boolean locked) {}
  String getEncoding() { return encoding; }

  void parse() throws IOException {
    builder.setSource(new String(in.readAllBytes(), encoding));
  }

  // document.write needs a scripter, which the stand-in does not have.
  void appendGeneratedContent(String markup) {}
  void parse(boolean first, boolean last) throws IOException {}
}
