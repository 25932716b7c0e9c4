// Stand-in for part of the HTML rendering engine, which is not rebuilt here.
package ice.storm;

import java.awt.Container;

/** Told by StormBase when a top-level viewport needs a container and when it goes away. */
public interface ViewportCallback {
  void init(StormBase storm);
  Container createTopLevelContainer(Viewport viewport);
  void disposeTopLevelContainer(Viewport viewport);
}
