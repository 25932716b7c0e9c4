// Stand-in for part of the HTML rendering engine, which is not rebuilt here.
package ice.pilots.html4;

/** Loaded by ThePilot as ice.pilots.html4.<toolkit>.TheFactory. */
public interface ComponentFactory {
  /** "screen", "print" or "none". */
  String getMedia();
  DocPaneXml createDocPane();
  void dispose();
}
