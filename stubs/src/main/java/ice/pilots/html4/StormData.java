// Stand-in for part of the HTML rendering engine, which is not rebuilt here.
package ice.pilots.html4;

import ice.storm.StormBase;

/** Settings the pilots of one StormBase share. */
class StormData {
  final FontCache fontCache = new FontCache();

  static StormData get(StormBase storm) { return new StormData(); }

  boolean getLoadSingleOnly() { return false; }
  /** No cookie store. */
  Object getCookieSet() { return null; }
}
