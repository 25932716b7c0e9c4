// Stand-in for part of the HTML rendering engine, which is not rebuilt here.
package ice.pilots.html4;

import ice.storm.DynamicObject;
import ice.storm.Viewport;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Hashtable;

import org.w3c.dom.Attr;
import org.w3c.dom.CDATASection;
import org.w3c.dom.Comment;
import org.w3c.dom.DOMConfiguration;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.EntityReference;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.ProcessingInstruction;
import org.w3c.dom.Text;
import org.w3c.dom.UserDataHandler;
import org.w3c.dom.views.AbstractView;
import org.w3c.dom.views.DocumentView;

/**
 * The document of one pilot. The stand-in keeps the received markup as text (source) plus the
 * response headers, and builds no node tree: body, head and element lookups find nothing, and the
 * org.w3c.dom methods answer as for an empty document.
 */
class DDocument implements Document, DocumentView, DynamicObject {
  private static final NodeList NO_NODES = new NodeList() {
    public Node item(int index) { return null; }
    public int getLength() { return 0; }
  };

  final ThePilot pilot;
  private final DOM dom;
  private final Hashtable<String, String> httpProperties = new Hashtable<>();
  boolean isFrameset;
  Object cookieSet;
  Object currentEvent;
  String source;
  private boolean htmlMode = true;
  private String charset;

  DDocument(DOM dom, ThePilot pilot) {
    this.dom = dom;
    this.pilot = pilot;
  }

  ThePilot getPilot() { return pilot; }
  DOM getDom() { return dom; }
  DElement getDBody() { return null; }
  DElement getDocumentDElement() { return null; }
  DNode getHead() { return null; }
  DElement createElement(int tagId) { return null; }

  void clear() {
    source = null;
    isFrameset = false;
    httpProperties.clear();
  }

  void mutate() {}
  void setHtmlMode(boolean html) { htmlMode = html; }
  boolean isRTL() { return false; }
  String getHttpProperty(String key) { return httpProperties.get(key); }
  void setHttpProperty(String key, String value) { httpProperties.put(key, value); }
  /** There is no cookie store. */
  void setCookie(String cookie) {}
  void setDefaultCharset(String charset) { this.charset = charset; }

  String getBaseUrl() {
    Viewport vp = pilot.getPilotViewport();
    return vp == null ? null : vp.getBaseUrl();
  }

  String resolveUrl(String href) {
    try {
      String base = getBaseUrl();
      return (base == null ? new URL(href) : new URL(new URL(base), href)).toString();
    } catch (MalformedURLException e) {
      return null;
    }
  }

  Reader openUrlReader(String url) throws IOException {
    return new InputStreamReader(new URL(url).openStream(), charset != null ? charset : "UTF-8");
  }

  DOMEvent createDOMEvent(int type, DNode target) { return new DOMEvent(type, target); }

  // Event handlers are script; without a scripter there is nothing to dispatch to.
  void processEvent(int type, DNode target) {}
  void processEvent(DOMEvent event) {}
  void processEventLater(DOMEvent event, long delayMs) {}

  public AbstractView getDefaultView() { return null; }

  // org.w3c.dom.Document
  public DocumentType getDoctype() { return null; }
  public DOMImplementation getImplementation() { return null; }
  public Element getDocumentElement() { return null; }
  /**
   * The DOM Document contract returns a new Element for a valid name (or throws DOMException for
   * an invalid one); this stub creates nothing and returns null, and the other create methods
   * below do the same.
   */
  public Element createElement(String tagName) { return null; }
  public DocumentFragment createDocumentFragment() { return null; }
  public Text createTextNode(String data) { return null; }
  public Comment createComment(String data) { return null; }
  public CDATASection createCDATASection(String data) { return null; }
  public ProcessingInstruction createProcessingInstruction(String target, String data) { return null; }
  public Attr createAttribute(String name) { return null; }
  public EntityReference createEntityReference(String name) { return null; }
  /**
   * The list is always empty, even for "*". In a DOM document it would hold the matching elements
   * in document order.
   */
  public NodeList getElementsByTagName(String tagName) { return NO_NODES; }
  public Node importNode(Node node, boolean deep) { return null; }
  public Element createElementNS(String ns, String qName) { return null; }
  public Attr createAttributeNS(String ns, String qName) { return null; }
  public NodeList getElementsByTagNameNS(String ns, String localName) { return NO_NODES; }
  public Element getElementById(String id) { return null; }
  public String getInputEncoding() { return charset; }
  public String getXmlEncoding() { return null; }
  public boolean getXmlStandalone() { return false; }
  public void setXmlStandalone(boolean standalone) {}
  public String getXmlVersion() { return null; }
  public void setXmlVersion(String version) {}
  public boolean getStrictErrorChecking() { return false; }
  public void setStrictErrorChecking(boolean check) {}
  public String getDocumentURI() { return getBaseUrl(); }
  public void setDocumentURI(String uri) {}
  public Node adoptNode(Node node) { return null; }
  public DOMConfiguration getDomConfig() { return null; }
  public void normalizeDocument() {}
  public Node renameNode(Node node, String ns, String qName) { return null; }

  // org.w3c.dom.Node
  public String getNodeName() { return "#document"; }
  public String getNodeValue() { return null; }
  public void setNodeValue(String value) {}
  public short getNodeType() { return DOCUMENT_NODE; }
  public Node getParentNode() { return null; }
  public NodeList getChildNodes() { return NO_NODES; }
  public Node getFirstChild() { return null; }
  public Node getLastChild() { return null; }
  public Node getPreviousSibling() { return null; }
  public Node getNextSibling() { return null; }
  public NamedNodeMap getAttributes() { return null; }
  public Document getOwnerDocument() { return null; }
  public Node insertBefore(Node child, Node ref) { return null; }
  public Node replaceChild(Node child, Node old) { return null; }
  public Node removeChild(Node old) { return null; }
  /**
   * The DOM returns the inserted node or throws DOMException. Here insertBefore, replaceChild,
   * removeChild and appendChild ignore their arguments and return null.
   */
  public Node appendChild(Node child) { return null; }
  public boolean hasChildNodes() { return false; }
  public Node cloneNode(boolean deep) { return null; }
  public void normalize() {}
  public boolean isSupported(String feature, String version) { return false; }
  public String getNamespaceURI() { return null; }
  public String getPrefix() { return null; }
  public void setPrefix(String prefix) {}
  public String getLocalName() { return null; }
  public boolean hasAttributes() { return false; }
  public String getBaseURI() { return getBaseUrl(); }
  /**
   * The DOM returns 0 only for the same node and sets DISCONNECTED or order flags for any other
   * node; this stub returns 0 for every node.
   */
  public short compareDocumentPosition(Node other) { return 0; }
  public String getTextContent() { return null; }
  public void setTextContent(String text) {}
  public boolean isSameNode(Node other) { return other == this; }
  public String lookupPrefix(String ns) { return null; }
  public boolean isDefaultNamespace(String ns) { return false; }
  public String lookupNamespaceURI(String prefix) { return null; }
  /**
   * DOM isEqualNode treats separate nodes with equal type, names, values, attributes and children
   * as equal; this stub compares by identity only.
   */
  public boolean isEqualNode(Node other) { return other == this; }
  public Object getFeature(String feature, String version) { return null; }
  /**
   * The DOM stores the data and returns the key's previous value. This stub keeps nothing, so
   * getUserData stays null after any set.
   */
  public Object setUserData(String key, Object data, UserDataHandler handler) { return null; }
  public Object getUserData(String key) { return null; }
}
