// Stand-in for part of the HTML rendering engine, which is not rebuilt here.
package ice.storm;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.Hashtable;

import javax.swing.SwingUtilities;

/** A named place that shows one document at a time, inside a container. */
public class Viewport {
  private static int lastId;

  private final String id;
  private final String name;
  private final Hashtable<String, Object> properties = new Hashtable<>();
  private Container container;
  private String baseUrl;
  private String locationUrl;
  volatile Pilot pilot;
  boolean closed;
  Component pilotComponent;
  int documentId;

  public Viewport(StormBase storm, String name) {
    this.name = name;
    synchronized (Viewport.class) { id = "viewport" + (++lastId); }
  }

  public String getId() { return id; }
  public String getName() { return name; }
  public Container getContainer() { return container; }
  public void setContainer(Container container) { this.container = container; }

  /** The window that holds this viewport's container. */
  public Container getTopLevelContainer() {
    Container c = container;
    return c == null || c instanceof Window ? c : SwingUtilities.getWindowAncestor(c);
  }

  /** The viewport whose script is running; without a scripter that is always this one. */
  public Viewport getContextViewport() { return this; }
  public String getBaseUrl() { return baseUrl; }
  public void setBaseUrl(String url) { baseUrl = url; }
  public void setLocationUrl(String url) { locationUrl = url; }
  public boolean isStopRequested() { return false; }
  /** Changes on each load. */
  public int getDocumentId() { return documentId; }
  public void setFrameArrayMember() {}
  public Object getProperty(String key) { return properties.get(key); }
  public void setProperty(String key, Object value) {
    if (value == null) properties.remove(key); else properties.put(key, value);
  }

  public void removePilotComponent() {
    if (pilotComponent != null && container != null) container.remove(pilotComponent);
    pilotComponent = null;
  }

  /** Frames are not tracked by the stand-in. */
  public void addChild(Viewport child) {}
}
