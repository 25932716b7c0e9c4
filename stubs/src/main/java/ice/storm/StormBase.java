// Stand-in for part of the HTML rendering engine, which is not rebuilt here.
package ice.storm;

import ice.debug.Debug;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Hashtable;

import javax.swing.SwingUtilities;

/**
 * Opens top-level viewports through the ViewportCallback, loads URLs into them with the HTML
 * pilot, and tears them down on closeViewport. There is no scripting and no history.
 */
public class StormBase {
  private final Hashtable<String, Viewport> viewports = new Hashtable<>();
  private String toolkitName = "swing";
  private ViewportCallback viewportCallback;
  private ScripterCallback scripterCallback;

  public void setComponentToolkitName(String name) { toolkitName = name; }

  public void setViewportCallback(ViewportCallback callback) {
    viewportCallback = callback;
    if (callback != null) callback.init(this);
  }

  /** Kept only; no scripter exists to call it. */
  public void setScripterCallback(ScripterCallback callback) { scripterCallback = callback; }

  public Scripter getScripter(String language) { return null; }

  public boolean isEventThread() { return SwingUtilities.isEventDispatchThread(); }

  public ContentLoaderFactory getContentLoaderFactory() { return (url, target) -> new UrlLoader(url); }

  /** Opens a new top-level viewport and loads url into it in the background. */
  public void renderContent(String url, String contentType, String viewportName) {
    Viewport vp = new Viewport(this, viewportName);
    viewports.put(vp.getId(), vp);
    onEventThread(() -> {
      if (viewportCallback != null) vp.setContainer(viewportCallback.createTopLevelContainer(vp));
    });
    renderViewportContent(getContentLoaderFactory().createContentLoader(url, null), vp);
  }

  public void renderViewportContent(ContentLoader loader, Viewport vp) {
    Thread t = new Thread(() -> load(loader, vp), "load " + vp.getId());
    t.setDaemon(true); // a stalled server must not keep the JVM alive after the window closes
    t.start();
  }

  public void renderViewportContentFully(ContentLoader loader, Viewport vp) { load(loader, vp); }

  public void clearViewportContent(String contentType, Viewport vp) {
    if (vp.pilot != null) vp.pilot.clear(contentType);
  }

  /** Unloads the viewport's document, then lets the callback dispose its container. */
  public void closeViewport(String viewportId) {
    Viewport vp = viewports.remove(viewportId);
    if (vp == null) return;
    onEventThread(() -> {
      vp.closed = true;
      unload(vp);
      if (viewportCallback != null) viewportCallback.disposeTopLevelContainer(vp);
    });
  }

  private void load(ContentLoader loader, Viewport vp) {
    try {
      String type = loader.getContentType();
      Pilot pilot = (Pilot) Class.forName("ice.pilots.html4.ThePilot").getDeclaredConstructor().newInstance();
      onEventThread(() -> {
        if (vp.closed) return;
        unload(vp);
        vp.documentId++;
        vp.setBaseUrl(loader.getLocation());
        vp.setLocationUrl(loader.getLocation());
        pilot.attach(this, vp);
        pilot.init(toolkitName);
        pilot.clear(type);
        Component c = pilot.createComponent();
        Container box = vp.getContainer();
        if (c != null && box != null) {
          vp.pilotComponent = c;
          box.add(c, BorderLayout.CENTER);
          box.validate();
        }
      });
      if (vp.pilot != pilot) return; // closed before the pilot was bound
      pilot.parse(loader);
      onEventThread(() -> {
        if (vp.pilot != pilot) return; // closed meanwhile
        pilot.parsingDone();
        pilot.onLoadingDone();
      });
    } catch (Exception e) {
      Debug.ex(e);
    }
  }

  private static void unload(Viewport vp) {
    Pilot pilot = vp.pilot;
    if (pilot == null) return;
    vp.pilot = null;
    pilot.beforeUnload();
    pilot.dispose();
    vp.removePilotComponent();
    if (Debug.trace) Debug.trace(vp.getId() + " unloaded");
  }

  private static void onEventThread(Runnable r) {
    if (SwingUtilities.isEventDispatchThread()) {
      r.run();
      return;
    }
    try {
      SwingUtilities.invokeAndWait(r);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    } catch (InvocationTargetException e) {
      throw new RuntimeException(e.getCause());
    }
  }

  /** Fetches a URL through java.net.URLConnection. */
  private static final class UrlLoader implements ContentLoader {
    private final URLConnection conn;

    UrlLoader(String url) {
      try {
        conn = new URL(url).openConnection();
      } catch (IOException e) {
        throw new IllegalArgumentException(url, e);
      }
    }

    public boolean isFromHistory() { return false; }
    public String getLocation() { return conn.getURL().toString(); }
    public String getContentType() {
      String type = conn.getContentType();
      return type != null ? type : "text/html";
    }
    public String getHeaderFieldKey(int index) { return conn.getHeaderFieldKey(index); }
    public String getHeaderField(int index) { return conn.getHeaderField(index); }
    public String getRequestProperty(String key) { return conn.getRequestProperty(key); }
    public InputStream getInputStream() throws IOException { return conn.getInputStream(); }
    public Object getCookieSet() { return null; }
    public void setReferer(String referer) {
      if (referer != null) conn.setRequestProperty("Referer", referer);
    }
  }
}
