// Stand-in for part of the HTML rendering engine, which is not rebuilt here.
package ice.util.alg;

public class CharKit {
  /** First index in [begin, end) that is not whitespace, or end. */
  public static int trimStart(String s, int begin, int end) {
    while (begin < end && Character.isWhitespace(s.charAt(begin))) begin++;
    return begin;
  }

  /** One past the last index in [begin, end) that is not whitespace, or begin. */
  public static int trimEnd(String s, int begin, int end) {
    while (end > begin && Character.isWhitespace(s.charAt(end - 1))) end--;
    return end;
  }
}
