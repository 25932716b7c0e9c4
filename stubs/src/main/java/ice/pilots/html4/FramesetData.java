// Stand-in for part of the HTML rendering engine, which is not rebuilt here.
package ice.pilots.html4;

import ice.storm.Viewport;

/** Frames are not supported by the stand-in: no frame child is accepted. */
class FramesetData {
  FramesetData(ThePilot pilot) {}

  void dispose() {}
  void sendFramesetOnload() {}
  void beginFrameset(DElement frameset, int[] rows, int[] rowTypes, int[] cols, int[] colTypes, FramesDivider divider, String name) {}
  void endFrameset() {}
  boolean addFramesetChild(Viewport viewport, FramesDivider divider) { return false; }
  void updateFramesetInfo(DElement frameset, int[] rows, int[] rowTypes, int[] cols, int[] colTypes) {}
}
