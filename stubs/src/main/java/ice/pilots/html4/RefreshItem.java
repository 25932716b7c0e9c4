// Stand-in for part of the HTML rendering engine, which is not rebuilt here.
package ice.pilots.html4;

/** A meta refresh. The stand-in document has no head, so none is ever found or followed. */
class RefreshItem {
  RefreshItem(DDocument doc, String href, int delayMs) {}

  void postToEventThread(long delayMs) {}
}
