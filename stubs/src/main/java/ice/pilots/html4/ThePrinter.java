// Stand-in for part of the HTML rendering engine, which is not rebuilt here.
package ice.pilots.html4;

import ice.storm.StormPrinter;
import ice.storm.Viewport;

/** Printing is not supported by the stand-in; this only carries a layout. */
class ThePrinter implements StormPrinter {
  private final CSSLayout layout;

  ThePrinter(StormData sdata, DDocument doc, CSSMatcher matcher) { layout = new CSSLayout(sdata, doc, matcher); }
  ThePrinter(CSSLayout layout, Viewport viewport) { this.layout = layout; }

  CSSLayout getCSSLayout() { return layout; }
}
