// Stand-in for part of the HTML rendering engine, which is not rebuilt here.
package ice.pilots.html4;

/** Makes documents for a pilot. */
class DOM {
  static DOM getInstance(StormData sdata) { return new DOM(); }

  DDocument createDDocument(ThePilot pilot, boolean html) { return new DDocument(this, pilot); }
}
