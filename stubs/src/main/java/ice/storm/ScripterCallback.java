// Stand-in for part of the HTML rendering engine, which is not rebuilt here.
package ice.storm;

/** What a scripter reports to the host. No scripter exists in the stand-in, so nothing calls it. */
public interface ScripterCallback {
  boolean allowScriptClose(Viewport viewport, boolean isUnloading);
  long getMaxScriptRunningTime();
  boolean interruptLongRunningScript(Viewport viewport, long runningTime);
  void reportScriptError(Viewport viewport, boolean message, String error, String script, int line, String url, int position);
  void scriptAlert(Viewport viewport, String message);
  boolean scriptConfirm(Viewport viewport, String message);
  void scriptPrint(Viewport viewport);
  String scriptPrompt(Viewport viewport, String message, String defaultValue);
}
