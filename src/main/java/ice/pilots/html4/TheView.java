/*
 * Adapts the CSS layout of a document to the DOM view interfaces: it answers computed-style,
 * offset, bounding-box, position and scroller queries by looking up the CSSBox that cssLayout
 * holds for a node, and forwards zoom, reflow, focus, blur, select and click requests to the
 * layout, focus manager, pane or document. Box lookups can find nothing before layout has run;
 * findBoundingBox2 and updateFrameList then lay out at the pane's size, but only on the event
 * thread. Computed style builds a fresh declaration on each call and fills it from the offset and
 * box helpers below.
 */
package ice.pilots.html4;

import ice.dom.css.CSSStyleDeclarationImpl;
import ice.storm.DocPane;

import java.awt.Color;
import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.css.CSSStyleDeclaration;
import org.w3c.dom.css.ViewCSS;
import org.w3c.dom.views.DocumentView;

public class TheView implements ViewCSS, ParameterConstants
{
  private DDocument document;
  
  CSSLayout         cssLayout;

  /**
   * Nodes whose click event is being dispatched right now, in nesting order; processClickCall
   * pushes and pops them.
   */
  private final Vector activeNodes = new Vector(5);

  TheView(DDocument doc, CSSLayout layout) {
    document  = doc;
    cssLayout = layout;

  }

  public void reqReflow()
  {
    cssLayout.refresh();
  }

  public DocumentView getDocument() {
    return document;
  }
  
  public DocPane getDocPane() {return cssLayout.docPane;}
  
  public FocusManager getFocusManager() {return cssLayout.getFocusManager();}

  public int getWidth() {
    return cssLayout.getWidth();
  }

  public int getHeight() { 
    return cssLayout.getHeight();
  }

  /**
   * The pseudoelement argument selects which single property to fill (left, top, width, height or
   * background-color), and an empty string fills all five. Any other value, including null,
   * returns an empty declaration. Values are plain pixel numbers without units.
   */
  public CSSStyleDeclaration getComputedStyle ( Element element,String pseudoelement)
  {
    if(element==null)
      throw new IllegalArgumentException("Computed Style element argument cannot be null");
    CSSStyleDeclarationImpl decl =
    new CSSStyleDeclarationImpl(document.getDom(),new DCSSRule((short)1,null,null),null);
    if("left".equalsIgnoreCase(pseudoelement))
      setLeftProperty(decl,(DNode)element);
    else if("top".equalsIgnoreCase(pseudoelement))
      setTopProperty(decl,(DNode)element);
    else if("width".equalsIgnoreCase(pseudoelement))
      setWidthProperty(decl,(DNode)element);
    else if("height".equalsIgnoreCase(pseudoelement))
      setHeightProperty(decl,(DNode)element);
    else if("background-color".equalsIgnoreCase(pseudoelement))
      setBackgroundColorProperty(decl,(DNode)element);
    else if("".equalsIgnoreCase(pseudoelement))
    {
      setLeftProperty(decl,(DNode)element);
      setTopProperty(decl,(DNode)element);
      setWidthProperty(decl,(DNode)element);
      setHeightProperty(decl,(DNode)element);
      setBackgroundColorProperty(decl,(DNode)element);
    }
    return decl;
  }

  public void setZoom(int percent)
  {
    cssLayout.setLayoutZoom(percent);
  }

  public int getZoom()
  {
    return cssLayout.getLayoutZoom();
  }

  int getViewWidth() {
    return getDocPane().getPaneWidth();
  }

  int getViewHeight() {
    return getDocPane().getPaneHeight();
  }

  /**
   * Area elements (name id 6) measure themselves; other nodes use their layout box, and r is left
   * untouched when no box exists.
   */
  public void findBoundingBox(final DNode node, final Rectangle r) {
    if(node.getNameId() == 6)
    {
      ((DAreaElement)node).findBoundingBox(r);
      return;
    }
    final CSSBox box = this.cssLayout.findCSSBox(node);
    if(box!=null) box.findBoundingBox(r);
  }

  public ObjectPainter getNodePainter(final DNode node) {
    final CSSBox box = this.cssLayout.findCSSBox(node);
    if(box==null) return null;
    // Only boxes that wrap an ObjectBox have a painter; plain boxes give null.
    final ObjectBox objectBox = this.cssLayout.getWrappedObjectBoxOrNull(box);
    if(objectBox==null) return null;
    return objectBox.getObjectPainter();
  }

  public static
  Object getToolkitComponent(final DNode node) {
    // Resolves the node's view through its document's pilot, and yields the painter only when it
    // is an AWT Component.
    final ThePilot pilot = node.doc.getPilot();
    if(pilot == null) return null;
    final ObjectPainter painter = pilot.getView().getNodePainter(node);
    return painter instanceof Component? painter: null;
  }

  /**
   * Walks up from the node's own box through parentBox to the nearest enclosing ScrollBox, so a
   * node inside a scrolling area gets that area's painter. Returns null when there is no box or no
   * ScrollBox ancestor.
   */
  public ObjectPainter getNodeScroller(final DNode node) {
    CSSBox box = this.cssLayout.findCSSBox(node);
    while(box!=null){
      if(box instanceof ScrollBox)
        return ((ScrollBox)box).getObjectBox().getObjectPainter();
      else
        box=box.parentBox;
    }
    return null;
  }

  public ScrollBox getScroller(final DNode node) {
    final CSSBox box = this.cssLayout.findCSSBox(node);
    // Unlike getNodeScroller, only the node's own box counts here.
    return box instanceof ScrollBox? (ScrollBox)box: null;
  }

  DElement getOffsetParent(final DNode node) {
    final CSSBox box = cssLayout.findCSSBox(node);
    if(box == null) return null;

    // Starts at the parent box, so the node's own box is never its own offset parent. The first
    // positioned box, or the first box for tag id 13, 79 or 81, wins, and a box without an element
    // ends the search with null.
    for(CSSBox parentBox = box.parentBox; parentBox != null; parentBox = parentBox.parentBox)
    {
      final DElement element = parentBox.element;
      if(element == null) return null;
      if(element != (DElement)node){

      if(parentBox instanceof PositionedBox ||
        element.tagId == 13
      ) return element;

      if(element.tagId == 79 || element.tagId == 81)
        return element;

      }
    }
    return null;
  }


  int getOffsetLeft(final DNode node) {
    return getOffset(node, true);
  }

  int getOffsetTop(final DNode node) {
    return getOffset(node, false);
  }

  private
  int getOffset(final DNode node, final boolean horizontal) {
    int offset = 0;
    final Rectangle r = new Rectangle();
    findBoundingBox2(node, r);
      // Position relative to the offset parent: a node at x 150 whose offset parent is at x 40
      // gets a left offset of 110. With no offset parent, or one with tag id 13, the absolute
      // value is returned.
      offset = horizontal ? r.x : r.y;
    final DNode offsetParent = getOffsetParent(node);
      if(offsetParent==null || offsetParent.tagId==13) return offset;
      findBoundingBox2(offsetParent, r);
      offset -= horizontal ? r.x : r.y;
    return offset;
  }

  void findBoundingBox2(final DNode elem,final Rectangle r) {
    if(elem.getNameId()==6) {
      ((DAreaElement)elem).findBoundingBox(r);
      return;
    }
    final CSSBox box=cssLayout.findCSSBox(elem);
    if(box!=null) {
      box.findBoundingBox(r);
    }else{
      // no box yet: lay out on the event thread and retry
      if(document.pilot.getStorm().isEventThread()){
        final DocPane docPane = cssLayout.docPane;
        if(docPane!=null){
          final int paneWidth = docPane.getPaneWidth();
          final int paneHeight = docPane.getPaneHeight();
          if(paneWidth>0 && paneHeight>0)
          {
            // Layout runs only when the pane has a positive size; otherwise the fallback sizes
            // below are used.
            this.cssLayout.layout(paneWidth,paneHeight);
            final CSSBox box1 = this.cssLayout.findCSSBox(elem);
            if(box1!=null) {
              box1.findBoundingBox(r);
              return;
            }
          }
        }
      }
      // Fallback when no box exists even after layout: tag id 13 takes the whole view size,
      // anything else a fixed 108 by 24, while x and y remain as passed in.
      if(elem.tagId==13) {
        r.width = getViewWidth();
        r.height = getViewHeight();
      }else{
        r.width = 108;
        r.height = 24;
      }
    }
  }

  void updateFrameList(){
    // Layout is forced only on the event thread and only while the current layout is invalid, so
    // repeated calls do nothing once layout is valid.
    if(!document.pilot.getStorm().isEventThread()) return;
    if(!this.cssLayout.isLayoutValid()){
      final DocPane docPane = this.cssLayout.docPane;
      if(docPane!=null){
        final int paneWidth = docPane.getPaneWidth();
        final int paneHeight = docPane.getPaneHeight();
        if(paneWidth>0 && paneHeight>0)
        {
          this.cssLayout.layout(paneWidth,paneHeight);
        }
      }
    }
  }

  public void findPosition( final DNode node,final Point p)
  {
    final CSSBox box = this.cssLayout.findCSSBox(node);
    if(box!=null)
      box.findAbsolutePosition(p);
  }

  /**
   * Non-focusable elements are ignored. Blur below always clears focus, whichever node is passed.
   */
  void processFocusCall(final DElement elem) {
    if(elem.isFocusable()){
      final FocusManager focus = getFocusManager();
      if(focus!=null) focus.setFocusedBox(elem);
    }
  }

  void processBlurCall(final DNode elem) {
    final FocusManager focus = getFocusManager();
    if(focus!=null) focus.setFocusedBox(null);
  }

  void processSelectCall(final DNode elem){
      cssLayout.docPane.onNodeSelectCall(elem);
  }

    // nodes currently dispatching a click are skipped to avoid recursion
    void processClickCall(final DNode node) {
      final DOMEvent e = document.createDOMEvent(1,node);
      // Off the event thread the event is queued with no delay instead of being dispatched
      // directly.
      if(!document.pilot.getStorm().isEventThread())
        document.processEventLater(e,0L);
      else
      if(!activeNodes.contains(node)) {
        activeNodes.addElement(node);
        try {
          document.processEvent(e);
        }finally{
          // Removing the last element matches the add because nested dispatches finish in reverse
          // order. The finally block keeps the list correct when a handler throws.
          activeNodes.removeElementAt(activeNodes.size()-1);
        }
      }
    }

//========== Computed Style Properties Set ==========//
private void setLeftProperty(CSSStyleDeclaration decl,DNode node)
{
  decl.setProperty("left",Integer.toString(getOffsetLeft(node)),"normal");
}

private void setTopProperty(CSSStyleDeclaration decl,DNode node)
{
  decl.setProperty("top",Integer.toString(getOffsetTop(node)),"normal");
}

private void setWidthProperty(CSSStyleDeclaration decl,DNode node)
{
  Rectangle r = new Rectangle();
  findBoundingBox(node,r);
  decl.setProperty("width",Integer.toString(r.width),"normal");
}

private void setHeightProperty(CSSStyleDeclaration decl,DNode node)
{
  Rectangle r = new Rectangle();
  findBoundingBox(node,r);
  decl.setProperty("height",Integer.toString(r.height),"normal");
}

private void setBackgroundColorProperty(CSSStyleDeclaration decl,DNode node)
{
  final CSSBox box = this.cssLayout.findCSSBox(node);
  if(box!=null)
  {
    // The getRGB value includes alpha, so opaque red comes out as 0xffff0000.
    Color color=box.css.background_color;
    if(color!=null)
      decl.setProperty("background-color","0x"+Integer.toHexString(color.getRGB()),"normal");
  }
}

}
