// Stand-in for part of the HTML rendering engine, which is not rebuilt here.
package ice.pilots.html4;

/** Images and embedded objects of a document; the toolkit's HTML view loads its own. */
class ObjectPool {
  ObjectPool(ThePilot pilot) {}

  void dispose() {}
  void stopImageLoading() {}
  void fireOutstandingImagesEvent() {}
}
