// Stand-in for part of the HTML rendering engine, which is not rebuilt here.
package ice.pilots.html4;

import java.awt.Point;
import java.awt.Rectangle;

class CSSBox {
  CSSBox parentBox;
  DElement element;
  BoxCSS css;

  void findBoundingBox(Rectangle r) {}
  void findAbsolutePosition(Point p) {}
}
