// Stand-in for part of the HTML rendering engine, which is not rebuilt here.
package ice.storm;

import ice.debug.Debug;

import java.awt.Component;
import java.io.IOException;

/**
 * Presents one document in one viewport. StormBase drives it: attach, init, clear,
 * createComponent, parse, parsingDone, onLoadingDone, and on leaving beforeUnload and dispose.
 */
public abstract class Pilot {
  private StormBase storm;
  private Viewport viewport;

  /** Engine-internal: binds the pilot before init. */
  void attach(StormBase storm, Viewport viewport) {
    this.storm = storm;
    this.viewport = viewport;
    viewport.pilot = this;
  }

  public void init(String toolkitName) {}
  public abstract void clear(String contentType);
  public abstract Component createComponent();
  public abstract void parse(ContentLoader loader) throws IOException;
  public abstract void parsingDone();
  public abstract void onLoadingDone();
  public abstract void beforeUnload();
  public void dispose() {}

  public StormBase getStorm() { return storm; }
  public Viewport getPilotViewport() { return viewport; }
  protected Object getViewportProperty(String key) { return viewport.getProperty(key); }
  protected Component getViewportContainer() { return viewport.getContainer(); }

  /** Nobody listens in the stand-in; the change is only traced. */
  protected void firePropertyChange(String name, Object oldValue, Object newValue) {
    if (Debug.trace) Debug.trace(viewport.getId() + " " + name + "=" + newValue);
  }

  // Window properties the pilot does not handle itself; no script runs, so there are none.
  protected Object getDynamicValueOnWindow(DynamicObject thisObj, String key, DynEnv env) { return null; }
  protected int setDynamicValueOnWindow(DynamicObject thisObj, String key, Object value, DynEnv env) { return 0; }
  protected Object execDynamicMethodOnWindow(DynamicObject thisObj, String key, Object[] args, DynEnv env) { return null; }
}
