// Stand-in for part of the HTML rendering engine, which is not rebuilt here.
package ice.pilots.html4;

class DCSSRule {
  DCSSRule(short type, Object sheet, Object parent) {}
}
