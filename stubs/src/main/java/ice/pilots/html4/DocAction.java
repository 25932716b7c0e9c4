// Stand-in for part of the HTML rendering engine, which is not rebuilt here.
package ice.pilots.html4;

import javax.swing.Timer;

/** Work on a document that runs later on the event thread. */
abstract class DocAction {
  private final DDocument doc;

  DocAction(DDocument doc, int documentId) { this.doc = doc; }

  protected abstract void doit(DDocument doc);

  void postToEventThread(long delayMs) {
    Timer t = new Timer((int) delayMs, e -> doit(doc));
    t.setRepeats(false);
    t.start();
  }
}
