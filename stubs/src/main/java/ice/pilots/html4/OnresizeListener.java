// Stand-in for part of the HTML rendering engine, which is not rebuilt here.
package ice.pilots.html4;

import java.awt.event.ComponentAdapter;

/** Would send a frameset's onresize; no script runs in the stand-in. */
class OnresizeListener extends ComponentAdapter {
  OnresizeListener(DElement frameset, DDocument doc) {}
}
