// Stand-in for part of the HTML rendering engine, which is not rebuilt here.
package ice.pilots.html4;

/** A frameset rows/cols list; frames are not supported by the stand-in. */
class CoordsList {
  CoordsList(String list) {}

  int[] getListOfValues() { return new int[0]; }
  int[] getListOfTypes() { return new int[0]; }
}
