// Stand-in for part of the HTML rendering engine, which is not rebuilt here.
package ice.pilots.html4;

/** Font settings; the toolkit's HTML view picks its own fonts, so they are not used. */
class FontCache {
  void setMinFontSize(int size) {}
  void setBaseFontSize(int size) {}
  void setBaseFontFamily(String family) {}
}
