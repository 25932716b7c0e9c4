// Stand-in for part of the HTML rendering engine, which is not rebuilt here.
package ice.pilots.html4.swing;

import ice.debug.Debug;
import ice.pilots.html4.ComponentFactory;
import ice.pilots.html4.DocPaneXml;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Point;
import java.io.StringReader;
import java.net.URL;

import javax.swing.JEditorPane;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;

/** The Swing toolkit for the HTML pilot. Its pane lets Swing's own HTML view draw the page. */
public class TheFactory implements ComponentFactory {
  public String getMedia() { return "screen"; }
  public DocPaneXml createDocPane() { return new Pane(); }
  public void dispose() {}

  static final class Pane extends DocPaneXml {
    private final JEditorPane editor = new JEditorPane();
    private final JScrollPane scroller = new JScrollPane(editor);

    Pane() {
      editor.setEditable(false);
      editor.setContentType("text/html");
    }

    public void init(int scrollingType) {
      if (scrollingType == 1) {
        scroller.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
      } else if (scrollingType == 2) {
        scroller.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_NEVER);
        scroller.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
      }
    }

    public Component getPaneComponent() { return scroller; }

    public void showContent(String markup, String baseUrl) {
      SwingUtilities.invokeLater(() -> {
        HTMLEditorKit kit = (HTMLEditorKit) editor.getEditorKit();
        HTMLDocument doc = (HTMLDocument) kit.createDefaultDocument();
        doc.putProperty("IgnoreCharsetDirective", Boolean.TRUE); // already decoded
        try {
          if (baseUrl != null) doc.setBase(new URL(baseUrl));
          kit.read(new StringReader(markup == null ? "" : markup), doc, 0);
        } catch (Exception e) {
          Debug.ex(e);
        }
        editor.setDocument(doc);
      });
    }

    public int getPaneWidth() { return scroller.getViewport().getWidth(); }
    public int getPaneHeight() { return scroller.getViewport().getHeight(); }
    public int getScrollX() { return scroller.getViewport().getViewPosition().x; }
    public int getScrollY() { return scroller.getViewport().getViewPosition().y; }
    public void setScrollPosition(int x, int y) { scroller.getViewport().setViewPosition(new Point(x, y)); }
    public void setCursor(int cursor) { editor.setCursor(Cursor.getPredefinedCursor(cursor)); }
    public void updateScrollbars(boolean rightToLeft) {}
    public Component createFramesDividerComponent() { return null; }
    public void onNodeSelectCall(Object node) {}
  }
}
