// Stand-in for part of the HTML rendering engine, which is not rebuilt here.
package ice.pilots.html4;

import java.awt.Color;

class CSSUtil {
  static int parseInt(String s, int def) { return parseInt(s, 0, s.length(), def); }

  /** The integer in s[begin, end), spaces trimmed, or def. */
  static int parseInt(String s, int begin, int end, int def) {
    try {
      return Integer.parseInt(s.substring(begin, end).trim());
    } catch (RuntimeException e) {
      return def;
    }
  }

  /** There is no colour table in the stand-in. */
  static void addColorDefinition(String name, Color color) {}
}
