// Stand-in for part of the HTML rendering engine, which is not rebuilt here.
package ice.pilots.html4;

import ice.storm.DocPane;

/**
 * Layout of one document. The stand-in lays nothing out itself: refresh hands the document's
 * markup to the DocPaneXml, whose toolkit view draws it.
 */
public class CSSLayout {
  static boolean forceGC;
  DocPane docPane;
  TheView theView;
  boolean doImageAnimation;
  private final DDocument doc;

  CSSLayout(StormData sdata, DDocument doc, CSSMatcher matcher) {
    this.doc = doc;
    theView = new TheView(doc, this);
  }

  void refresh(boolean full) {
    if (docPane instanceof DocPaneXml) ((DocPaneXml) docPane).showContent(doc.source, doc.getBaseUrl());
  }

  void refresh() { refresh(true); }
  void setDocumentFocusOutline(boolean on) {}
  int getWidth() { return 0; }
  int getHeight() { return 0; }
  void clear() {}
  void validateLayout() {}
  boolean isLayoutValid() { return true; }
  void layout(int width, int height) {}
  void setLayoutZoom(int percent) {}
  int getLayoutZoom() { return 100; }
  boolean refExists(String ref) { return false; }
  int getRefPos(String ref) { return -1; }
  DNode getRefNode(String ref) { return null; }
  void setWaitForRef(String ref) {}
  void setPresetScrollPosition(int x, int y) {}
  String getSelectedText() { return null; }
  boolean isSelection() { return false; }
  void clearSelection() {}
  FocusManager getFocusManager() { return null; }
  CSSBox findCSSBox(DNode node) { return null; }
  ObjectBox getWrappedObjectBoxOrNull(CSSBox box) { return null; }
}
