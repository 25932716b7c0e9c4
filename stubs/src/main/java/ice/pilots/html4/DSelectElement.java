// Stand-in for part of the HTML rendering engine, which is not rebuilt here.
package ice.pilots.html4;

class DSelectElement extends DElement {
  String getName() { return null; }
  int getLength() { return 0; }
  DNode item(int index) { return null; }
}
