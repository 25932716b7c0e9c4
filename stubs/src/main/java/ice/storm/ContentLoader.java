// Stand-in for part of the HTML rendering engine, which is not rebuilt here.
package ice.storm;

import java.io.IOException;
import java.io.InputStream;

/** A document being fetched: its type, response headers (by index, from 1) and body. */
public interface ContentLoader {
  boolean isFromHistory();
  String getLocation();
  /** Never null. */
  String getContentType();
  String getHeaderFieldKey(int index);
  String getHeaderField(int index);
  String getRequestProperty(String key);
  InputStream getInputStream() throws IOException;
  /** May be null. */
  Object getCookieSet();
  void setReferer(String referer);
}
