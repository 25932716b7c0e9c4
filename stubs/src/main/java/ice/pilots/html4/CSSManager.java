// Stand-in for part of the HTML rendering engine, which is not rebuilt here.
package ice.pilots.html4;

class CSSManager {
  /** No user style sheet. */
  static DStyleSheet getUserStyle(StormData sdata) { return null; }
}
