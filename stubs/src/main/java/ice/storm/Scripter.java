// Stand-in for part of the HTML rendering engine, which is not rebuilt here.
package ice.storm;

/** A script language. StormBase.getScripter returns null, so no script runs. */
public interface Scripter {
  Object eval(Viewport viewport, String code, String url, int line);
  boolean evalEventHandler(Viewport viewport, DynamicObject thisObj, Object func, DynamicObject event);
  void evalCallback(Viewport viewport, Object callback, Object[] args);
}
