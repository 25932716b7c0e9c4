// Stand-in for part of the HTML rendering engine, which is not rebuilt here.
package ice.pilots.html4;

class DTextAreaElement extends DElement {
  String getName() { return null; }
  String getValue() { return null; }
  void setValue(String value) {}
}
