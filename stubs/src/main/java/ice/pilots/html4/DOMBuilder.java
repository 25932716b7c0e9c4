// Stand-in for part of the HTML rendering engine, which is not rebuilt here.
package ice.pilots.html4;

/** Receives what the lexer reads and puts it into the document. */
class DOMBuilder {
  final DDocument doc;

  DOMBuilder(DDocument doc, ThePilot pilot) { this.doc = doc; }

  /** The stand-in keeps the markup as text; the pane's own HTML view draws it. */
  void setSource(String markup) { doc.source = markup; }
}
