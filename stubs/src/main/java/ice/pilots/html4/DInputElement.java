// Stand-in for part of the HTML rendering engine, which is not rebuilt here.
package ice.pilots.html4;

class DInputElement extends DElement {
  String getName() { return null; }
  String getType() { return null; }
  String getValue() { return null; }
  void setValue(String value) {}
  boolean getChecked() { return false; }
  void setChecked(boolean checked) {}
}
