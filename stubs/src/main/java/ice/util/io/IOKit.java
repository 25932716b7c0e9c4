// Stand-in for part of the HTML rendering engine, which is not rebuilt here.
package ice.util.io;

import java.io.IOException;
import java.io.Reader;

public class IOKit {
  /** Reads the reader to its end. */
  public static String readAllStr(Reader reader, int bufSize) throws IOException {
    StringBuilder sb = new StringBuilder();
    char[] buf = new char[bufSize];
    for (int n; (n = reader.read(buf)) > 0; ) sb.append(buf, 0, n);
    return sb.toString();
  }
}
