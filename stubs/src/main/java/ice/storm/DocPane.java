// Stand-in for part of the HTML rendering engine, which is not rebuilt here.
package ice.storm;

import java.awt.Component;

/** The scrolling pane a pilot draws into. */
public interface DocPane {
  int getPaneWidth();
  int getPaneHeight();
  int getScrollX();
  int getScrollY();
  void setScrollPosition(int x, int y);
  /** A java.awt.Cursor type, e.g. 3 (wait) or 0 (default). */
  void setCursor(int cursor);
  void updateScrollbars(boolean rightToLeft);
  Component createFramesDividerComponent();
  void onNodeSelectCall(Object node);
}
