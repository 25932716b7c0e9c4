// Stand-in for part of the HTML rendering engine, which is not rebuilt here.
package ice.pilots.html4;

import java.awt.Rectangle;

class DAreaElement extends DElement {
  void findBoundingBox(Rectangle r) {}
}
