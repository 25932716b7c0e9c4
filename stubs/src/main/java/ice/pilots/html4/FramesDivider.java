// Stand-in for part of the HTML rendering engine, which is not rebuilt here.
package ice.pilots.html4;

import java.awt.Component;
import java.awt.event.MouseAdapter;

/** Drags a frame border; frames are not supported by the stand-in. */
class FramesDivider extends MouseAdapter {
  FramesDivider(Component component) {}

  void setProperty(String name, String value) {}
}
