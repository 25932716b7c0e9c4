// Stand-in for part of the HTML rendering engine, which is not rebuilt here.
package ice.pilots.html4;

import java.awt.Color;

/** Computed style values of a box. */
class BoxCSS {
  Color background_color;
}
