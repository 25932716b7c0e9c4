// Stand-in for part of the HTML rendering engine, which is not rebuilt here.
package ice.pilots.html4;

class DElement extends DNode {
  DNode getLastDChild() { return null; }
  DNode getDParent() { return parent; }
  String getAttribute(String name) { return null; }
  String getAttribute(int id) { return null; }
  void setAttribute(int id, String value) {}
  boolean isFocusable() { return false; }
}
