// Stand-in for part of the HTML rendering engine, which is not rebuilt here.
package ice.pilots.html4;

class DOptionElement extends DElement {
  void setText(String text) {}
  void setValue(String value) {}
  boolean getSelected() { return false; }
  void setSelected(boolean selected) {}
}
