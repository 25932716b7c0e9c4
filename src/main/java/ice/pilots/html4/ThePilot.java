/*
 * Presents an HTML or XML document inside a viewport: it builds the DOM from a content loader or
 * from script document.write calls, drives a CSS layout and its document pane, and turns frameset
 * documents into child viewports. Parsing runs through a Lex2 lexer feeding a DOMBuilder. While it
 * runs, noLayoutUpdate is raised and the lexer field is set, and finishParsing then applies the
 * URL fragment, margins, frameset setup and meta refresh. Script access reaches the pilot through
 * the window hooks, which route a few predefined names and body event handlers before falling back
 * to the base class. Form field values and scroll position can be captured as a snapshot and later
 * reapplied to a reparsed page, matched by field order and form context. init must run before the
 * other methods, since it creates the document, layout and object pool they all use.
 */
package ice.pilots.html4;

import ice.debug.Debug;
import ice.storm.ContentLoader;
import ice.storm.DocPane;
import ice.storm.DynEnv;
import ice.storm.DynamicObject;
import ice.storm.Pilot;
import ice.storm.Scripter;
import ice.storm.StormBase;
import ice.storm.StormPrinter;
import ice.storm.Viewport;
import ice.util.Defs;
import ice.util.ICEException;
import ice.util.JavaVersion;
import ice.util.alg.CharKit;
import ice.util.alg.HashArray;
import ice.util.io.IOKit;
import ice.util.security.BoxedCode;
import ice.util.security.SecurityKit;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.ImageObserver;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.w3c.dom.events.EventListener;

/**
 * Presentation of a HTML Document
 */
public class ThePilot extends Pilot
{
  /**
   * Monitor guarding eventCancelled, shared by do_document_write and evalScriptHandlerListeners so
   * that a write made from inside a running handler is seen by that handler's cancel check.
   */
  private Object lock=new Object();
  /**
   * Set when document.write replaces this viewport's own content; evalScriptHandlerListeners
   * clears it before running a handler and, if it is found set afterwards, cancels the event.
   */
  private boolean eventCancelled=false;

  /** flag indicating that destructor has been called */
  private boolean disposed;

  /** The StormData of this thePilot */
  StormData sdata;

  /** True if the content is loaded from history */
  boolean isFromHistory = false;

  /** True if content has to be loaded synchronously */
  boolean isLoadedSynchronously = false;

  /**
   * Created once in init and reused for every page; clear and dispose empty it but never replace
   * it.
   */
  private DDocument document;

  /**
   * Built by createCSSLayout for the factory's media; it owns the view and the document pane used
   * for scrolling, selection and reference lookup.
   */
  private CSSLayout layout;

  /**
   * Owns embedded objects and image loading; doClear disposes it and installs a fresh pool for
   * each new page.
   */
  ObjectPool objectPool;

  /**
   * Stays null when the factory name is "none" or the factory class could not be loaded; then no
   * pane component is created and the layout uses media "none".
   */
  private ComponentFactory componentFactory;

  /**
   * Set by processFrameset once the frames are built, disposed and nulled by doClear and dispose;
   * methods copy it into a local before testing, so a reset to null between test and use cannot
   * cause a null dereference.
   */
  FramesetData framesetData;

  /**
   * Copied from StormData in init; when true, finishParsing lays out a frameset document itself
   * instead of building child frame viewports.
   */
  private boolean loadSingleOnly = false;

  /* View no frames */
  public static final boolean viewNoframes = Defs.booleanProperty("ice.pilots.html4.view_noframes");

  /* Honor HTTP-EQUIV META REFRESH */
  private static final boolean metaRefreshEnabled = Defs.booleanProperty("ice.pilots.html4.metaEquivHttpRefreshEnabled", true);

  /**
   * Only the "swing" factory uses this value (see init); every other factory gets no focus
   * outline. The default depends on the running Java version.
   */
  private static final boolean documentFocusOutline = Defs.sysPropertyBoolean( "ice.pilots.html4." +
                                               "documentFocusOutline", JavaVersion.isV14orGreater() );

  /**
   * Should the parsing be with autodetected encoding (null) or explicit
   * enforced encoding channels
   */
  private String encoding = null;

  /**
   * the charset used by the parser as default. This is encoding if set
   * or the charset of the page via content-type header.
   */
  private String charset = null;

  /**
   * True when the charset came from the loader's content type; the lexer is then told not to
   * switch encoding on a meta tag or XML declaration. Each clear resets it.
   */
  private boolean encodingLocked = false;

  /**
   * Listener table kept across page loads; each add or remove replaces the whole array under the
   * pilot's monitor.
   */
  Object[] persistentDomListeners;

  /**
   * Created in init; setDefaultEventHandler refuses null, so it stays non-null until dispose.
   */
  DefaultEventHandler defaultEventHandler;

  /**
   * Non-null only while parseContent runs, or between the first do_document_write and
   * do_document_close; onLayoutEnd skips scrollbar updates while it is set.
   */
  private Lex2 lexer;

  /**
   * True from the first do_document_write until do_document_close consumes it, so a second close
   * does nothing.
   */
  private boolean parsing;

  /**
   * Turned on again by every clear and off by stopLoading; canLoadImages exposes it.
   */
  private boolean loadImages=true;

  /**
   * This is the layout lock. While its positive all the layout updates
   * are canceled.
   * It is set to positive during clear and parse.
   */
  volatile int noLayoutUpdate=0;

  /**
   * Order matters: StormData is fetched first, the factory is loaded before the layout asks for
   * its media, and the document exists before the layout that renders it. The factory class is
   * found by name, so factory "swing" loads ice.pilots.html4.swing.TheFactory; any failure is only
   * logged and leaves componentFactory null.
   */
  public void init(String factory)
  {
    super.init(factory);

    sdata = StormData.get(getStorm());
    loadSingleOnly=sdata.getLoadSingleOnly();

    if(!"none".equalsIgnoreCase(factory))
    {
      try
      {
        Class c = Class.forName("ice.pilots.html4." + factory+".TheFactory");
        componentFactory = (ComponentFactory) c.newInstance();
      }
      catch(Exception e)
      {
        if (Debug.ex)
        {
          Debug.ex(e);
        }
      }
    }

    // This system default may be overridden later by the viewport's "encoding" property in
    // createComponent.
    encoding = Defs.sysProperty("ice.pilots.html4.defaultEncoding");

    document = DOM.getInstance(sdata).createDDocument(this,true);
    objectPool = new ObjectPool(this);

    // Without a factory the layout is built for media "none", which createCSSLayout treats like
    // "screen".
    String media = componentFactory == null ? "none" : componentFactory.getMedia();
    layout = createCSSLayout(media,document);

    if("swing".equalsIgnoreCase(factory))
    {
      layout.setDocumentFocusOutline( documentFocusOutline );
    }
    else
    {
      layout.setDocumentFocusOutline( false );
    }

    defaultEventHandler = new DefaultActionHandler(this);
  }

  /**
   * Reads the flag under the same monitor dispose uses, so a dispose that has already begun is
   * seen.
   */
  public final boolean isDisposed()
  {
    synchronized(this)
    {
      return disposed;
    }
  }

  /**
   * Fires event id 14 at the body, or, for a frameset document, at the element chosen by
   * findUnloadElement, which may be null.
   */
  public void beforeUnload()
  {
    DElement element;
    if( !document.isFrameset )
    {
      element = document.getDBody();
    }
    else
    {
      element = findUnloadElement(document.getDocumentDElement());
    }
    document.processEvent(14, element);
  }

  /**
   * Scans children from last to first and recurses into each with name id 34 before testing that
   * element itself, so the deepest, last such element carrying an onunload attribute wins. Returns
   * null when none has one.
   */
  private static DElement findUnloadElement(DElement ele)
  {
    DElement result=null;
    for(DNode node=ele.getLastDChild();node!=null;node=node.prev)
    {
      if(node.getNameId()==34)
      {
        DElement frameSet=(DElement)node;
        result=findUnloadElement(frameSet);
        if(result!=null)
        {
          return result;
        }
        String onunload=frameSet.getAttribute("onunload");
        if(onunload!=null)
        {
          return frameSet;
        }
      }
    }
    return result;
  }

  /**
   * Only the flag test and set are synchronized, so exactly one caller goes on to release
   * resources and later calls return early. Frame data, factory, layout and object pool are
   * released before the document is cleared and the base class disposed.
   */
  public void dispose()
  {
    synchronized(this)
    {
      if(disposed)
      {
        if (Debug.trace)
        {
          Debug.traceStack("Double dispose, please report this to Frostline Software");
        }
        return;
      }
      disposed = true;
    }

    FramesetData fd=framesetData;
    if(fd!=null)
    {
      fd.dispose();
    }
    framesetData=null;
    persistentDomListeners=null;
    defaultEventHandler=null;

    if(componentFactory!=null)
    {
      componentFactory.dispose();
    }

    layout.clear();
    objectPool.dispose();

    document.clear();
    super.dispose();
  }

  /**
   * "screen" and "none" get a plain CSSLayout, "print" takes the layout that a ThePrinter builds
   * around the same matcher, and any other media throws IllegalArgumentException.
   */
  protected CSSLayout createCSSLayout(String media,DDocument doc)
  {
    CSSMatcher matcher = new CSSMatcher(media,sdata,doc);
    CSSLayout l = null;

    if(media.equals("screen") || media.equals("none"))
    {
      l = new CSSLayout(sdata,doc,matcher);
    }
    else if(media.equals("print"))
    {
      ThePrinter p = new ThePrinter(sdata,doc,matcher);
      l = p.getCSSLayout();
    }
    else
    {
      throw new IllegalArgumentException();
    }

    return l;
  }

  /**
   * Return the total size of HTML Document
   *
   * @param d the Dimension to fill for return options
   * @return the Document dimension
   */

  public Dimension getDocumentDimension(Dimension d)
  {
    // Fills the caller's object instead of allocating a new one and returns it.
    d.width = layout.getWidth();
    d.height = layout.getHeight();
    return d;
  }

  /**
   * Leaves d unchanged when no document pane exists yet.
   */
  public Dimension getViewDimension(Dimension d)
  {
    if(layout.docPane!=null)
    {
      d.width = layout.docPane.getPaneWidth();
      d.height = layout.docPane.getPaneHeight();
    }

    return d;
  }

  public void setEncoding(String encoding)
  {
    this.encoding = encoding;
  }

  public String getEncoding()
  {
    return encoding;
  }

  /**
   * parseContent stores headers under "_http_" plus the lowercased header name, so key must be
   * lowercase, such as "content-type".
   */
  public String getPageInfo(String key)
  {
    return document.getHttpProperty("_http_" + key);
  }

  /**
   * The viewport's "encoding" property, when present, overrides the encoding chosen in init before
   * any parsing. The "scrolling" property maps "yes" to pane type 1, "no" to 2, and anything else
   * or absent to 0. Returns null when there is no factory or it supplies no pane.
   */
  public Component createComponent()
  {
    // get encoding for this ThePilot
    String enc = (String)getViewportProperty("encoding");
    if(enc!=null)
    {
      encoding=enc;
    }

    Component component=null;
    if (componentFactory!=null)
    {
      DocPaneXml dp=componentFactory.createDocPane();
      if(dp!=null)
      {
        int type=0;
        String scroll=(String)getViewportProperty("scrolling");
        if(scroll!=null)
        {
          if(scroll.equalsIgnoreCase("yes"))
          {
            type=1;
          }
          else if(scroll.equalsIgnoreCase("no"))
          {
            type=2;
          }
        }
        dp.init(type);
        dp.bind(this,layout);

        component=dp.getPaneComponent();
      }
    }

    return component;
  }

  /**
   * Builds a separate print layout over the same document, so the screen layout is left untouched.
   */
  public StormPrinter createPrinter()
  {
    CSSLayout l = createCSSLayout("print",document);
    return new ThePrinter(l,getPilotViewport());
  }

  void putBaseUrl(String baseUrl)
  {
    getPilotViewport().setBaseUrl(baseUrl);
  }

  public boolean refExists(String ref)
  {
    return layout.refExists(ref);
  }

  /**
   * Does nothing until a pane exists. A null ref scrolls to the top; a known ref scrolls to its
   * vertical position; an unknown ref equal to "top" in any case scrolls to the top; any other
   * unknown ref neither scrolls nor focuses. The chosen node then receives event id 30.
   */
  public void gotoRef(String ref)
  {
    DocPane dp=layout.docPane;
    if(dp==null)
    {
      return;
    }

    /* find node to send onfocus event later */
    DNode n = null;

    if(ref == null)
    {
      dp.setScrollPosition(0,0);
      n = document.getDBody();
    }
    else
    {
      // A negative position means the layout has no such reference.
      int y = layout.getRefPos(ref);
      if(y >= 0)
      {
        dp.setScrollPosition(0,y);
        if (ref != null)
        {
          n = layout.getRefNode(ref);
        }
        else
        {
          n = document.getDBody();
        }
      }
      else if("top".equalsIgnoreCase(ref))
      {
        dp.setScrollPosition(0,0);
        n = document.getDBody();
      }
    }
    /* send the focus */
    if (n != null)
    {
      document.processEvent(30, n);
    }
  }

  public final Document getDocument()
  {
    return getDDocument();
  }

  /**
   * This is for internal use only
   */
  public DDocument getDDocument()
  {
    return document;
  }

  final CSSLayout getCSSLayout()
  {
    return layout;
  }

  public TheView getView()
  {
    return layout.theView;
  }

  public DocPane getDocPane()
  {
    return layout.docPane;
  }

  public String getSelectedText()
  {
    return layout.getSelectedText();
  }

  public boolean isSelectionActive()
  {
    return layout.isSelection();
  }

  public void clearSelection()
  {
    layout.clearSelection();
  }

  /**
   * Returns a new Search on every call, bound to the current document and layout.
   */
  public Search getSearch()
  {
    return new Search(document,layout);
  }

  /**
   * Returns null without evaluating when the code is null or empty or no scripter exists for the
   * language; otherwise returns the scripter's result.
   */
  Object doScriptEval(String language,String code,String url,int line)
  {
    if(code==null || code.length()==0)
    {
      return null;
    }
    Scripter scripter=getStorm().getScripter(language);
    if(scripter==null)
    {
      return null;
    }

    return scripter.eval(getPilotViewport(),code,url,line);
  }

	/**
	 * Returns true when no scripter handles the language, so a missing engine never prevents the
	 * default action.
	 */
	private boolean evalScript(String language,Object func,DynamicObject evnt,DynamicObject thisObj)
	{
		Scripter scripter=getStorm().getScripter(language);
		if(scripter==null )
		{
			return true;
		}

		return scripter.evalEventHandler(getPilotViewport(),thisObj,func,evnt);
	}

  /**
   * The first call, when no parse is running, clears this viewport, takes the context viewport's
   * base URL as its location and starts a new lexer; later calls only append text and parse what
   * is available. When the writing script belongs to this same viewport, eventCancelled is raised
   * so that the running handler's event is cancelled after its document was replaced.
   */
  void do_document_write(String code)
  {
    boolean first = false;
    if(lexer == null)
    {
      first = true;
      Viewport thisvp=getPilotViewport();
      Viewport vp=thisvp.getContextViewport();

      String baseUrl=null;
      if(vp !=null)
      {
        baseUrl=vp.getBaseUrl();
      }

      getStorm().clearViewportContent("text/html", thisvp);

      if(thisvp==vp)
      {
        synchronized(lock)
        {
          eventCancelled=true;
        }
      }

      thisvp.setLocationUrl(baseUrl);

      DOMBuilder builder = new DOMBuilder(document,this);

      lexer = new Lex2(builder);
      parsing = true;
    }
    // parse(first,false) runs without the final flush, so markup split across write calls is
    // continued by the next call or by do_document_close.
    lexer.appendGeneratedContent(code);
    try
    {
      lexer.parse(first,false);
    }
    catch (IOException e)
    {
      Debug.ex(e);
    }
  }

  /**
   * Without a pending write this returns without finishing. Otherwise parse(false,true) flushes
   * the rest, the lexer is dropped so the next write starts a new document, and finishParsing runs
   * with no location, so no fragment is scrolled to.
   */
  void do_document_close()
  {
    if( ( lexer != null ) && parsing )
    {
      parsing = false;
      try
      {
        lexer.parse(false, true);
      }
      catch (IOException e)
      {
        if( Debug.ex )
        {
          Debug.ex( e );
        }
      }
      lexer = null;
    }
    else
    {
      return;
    }
    finishParsing(null);
  }

  /**
   * Rereads the animation and font system properties. A size must be at least 4, and parseInt's
   * fallback of -1 makes a non-numeric value fail that test, so "abc" is ignored while "12" is
   * applied.
   */
  private void applyFontSettings()
  {
    layout.doImageAnimation = Defs.sysPropertyBoolean("ice.pilots.html4.imageAnimation", true);

    try
    {
      String prop = Defs.sysProperty("ice.pilots.html4.minFontSize");
      if(prop != null)
      {
        int i = CSSUtil.parseInt(prop, -1);
        if(i >= 4)
        {
          sdata.fontCache.setMinFontSize(i);
        }
      }
      prop = Defs.sysProperty("ice.pilots.html4.baseFontSize");
      if(prop != null)
      {
        int i = CSSUtil.parseInt(prop, -1);
        if(i >= 4)
        {
          sdata.fontCache.setBaseFontSize(i);
        }
      }
      prop = Defs.sysProperty("ice.pilots.html4.baseFontFamily");
      if(prop != null)
      {
        sdata.fontCache.setBaseFontFamily(prop);
      }
    }
    catch(NumberFormatException e) { }
  }

  /**
   * Fonts are reapplied before the document is marked changed, so the revalidated layout uses the
   * new settings.
   */
  public void refresh()
  {
    applyFontSettings();
    document.mutate();
    layout.validateLayout();
  }

  protected void setZoom( int z )
  {
    layout.setLayoutZoom(z);
  }

  /**
   * Drops the layout only; resume rebuilds it through refresh.
   */
  public void suspend()
  {
    if (layout != null)
    {
      layout.clear();
    }
  }

  public void resume()
  {
    refresh();
  }

  /**
   * A counter rather than a boolean lets clear and parse overlap or nest, with layout updates held
   * off until every caller has left. The finally block undoes the increment even when doClear
   * throws.
   */
  public void clear(String contentType)
  {
    synchronized(this)
    {
      noLayoutUpdate++;
    }
    try
    {
      doClear(contentType);
    }
    finally
    {
      synchronized(this)
      {
        noLayoutUpdate--;
      }
    }
  }

  /**
   * Resets per-page state in a fixed order, frames, layout, object pool, then document, so nothing
   * still refers to nodes being cleared. A content type containing "xml" selects non-HTML mode.
   * The charset starts as the pilot's encoding and is replaced by a charset parameter, so
   * "text/html; charset=ISO-8859-1" gives "ISO-8859-1".
   */
  private void doClear(String contentType)
  {
    loadImages=true;

    FramesetData fd=framesetData;
    if(fd!=null)
    {
      fd.dispose();
    }
    framesetData=null;

    layout.clear();

    objectPool.dispose();
    objectPool=new ObjectPool(this);

    document.clear();
    if (CSSLayout.forceGC)
    {
      System.gc();
    }

    // contentType must be non-null, since toLowerCase would throw on null.
    String tmp=contentType.toLowerCase();
    if (Debug.trace)
    {
      Debug.trace("contentType ==" + contentType + " tmp == " + tmp);
    }

    if(tmp.indexOf("xml")>=0)
    {
      document.setHtmlMode(false);
    }
    else
    {
      document.setHtmlMode(true);
    }

    // find charset just after clear (Charset option on thePilot)
    this.charset=this.encoding;
    int ind=tmp.indexOf("charset");
    if(ind>0)
    {
      ind=contentType.indexOf('=',ind);
      if(ind > 0)
      {
        charset=contentType.substring(ind+1).trim();
      }
    }
    // Each page starts unlocked; parseContent locks it again if the loader's content type carries
    // a charset.
    encodingLocked=false;

    applyFontSettings();

    // Announces an empty title so listeners drop the previous page's title.
    firePropertyChange("title",null,"");

  }

  public void stopImageAnimation()
  {
    layout.doImageAnimation = false;
  }

  /**
   * Stops pending and future image loads for this page until the next clear turns loadImages back
   * on.
   */
  public void stopLoading()
  {
    loadImages=false;
    objectPool.stopImageLoading();
  }

  public void onLowMemory()
  {
    stopLoading();
  }

  /**
   * Both listener methods swap the whole array under the pilot's monitor, so a reader holding the
   * old array still sees a complete set.
   */
  public void addPersistentDOMEventListener(String eventName,EventListener listener,boolean capture)
  {
    synchronized(this)
    {
      persistentDomListeners = DNodeListeners.addEventListener(persistentDomListeners,eventName,capture,listener);
    }
  }

  public void removePersistentDOMEventListener(String eventName,EventListener listener,boolean capture)
  {
    synchronized(this)
    {
      persistentDomListeners = DNodeListeners.removeEventListener(persistentDomListeners,eventName,capture,listener);
    }
  }

  public DefaultEventHandler getDefaultEventHandler()
  {
    return defaultEventHandler;
  }

  public void setDefaultEventHandler(DefaultEventHandler nue)
  {
    if(nue==null)
    {
      throw new IllegalArgumentException();
    }
    defaultEventHandler=nue;
  }

  /**
   * Retrieve the document from the defined url
   *
   * @param lc the ContentLoader
   */
  public void parse(ContentLoader lc) throws IOException
  {
    // Layout updates are held off while the stream is read, and the cursor is reset on an
    // IOException before it is rethrown. finishParsing is skipped when the viewport was asked to
    // stop, but the cursor is restored either way.
    isFromHistory = lc.isFromHistory();

    synchronized(this)
    {
      noLayoutUpdate++;
    }
    try
    {
      // wait cursor while parsing
      setDocPaneCursor(3);

      parseContent(lc);
    }
    catch(IOException e)
    {
      setDocPaneCursor(0);
      throw e;
    }
    finally
    {
      synchronized(this)
      {
        noLayoutUpdate--;
      }
    }

    if(!getPilotViewport().isStopRequested())
    {
      finishParsing(lc.getLocation());
    }

    setDocPaneCursor(0);
  }

  /**
   * Does nothing until a pane exists, so parsing before createComponent still works.
   */
  private void setDocPaneCursor(int cursor)
  {
    DocPane dp=getDocPane();
    if(dp==null)
    {
      return;
    }
    dp.setCursor(cursor);
  }

  /**
   * Reads response headers, picks the charset and runs the lexer over the stream. The lexer is
   * published in this.lexer for the duration, and the outer finally clears it on every exit. A
   * charset in the loader's content type wins and locks the encoding; otherwise, when the system
   * property http.useCharset is "true", a content-type header may set it. An OutOfMemoryError
   * becomes an ICEException and a RuntimeException an IOException.
   */
  private void parseContent(ContentLoader lc) throws IOException
  {
    DOMBuilder builder = new DOMBuilder(document,this);
    Lex2 lexer=new Lex2(builder);
    this.lexer = lexer;

    // The loader's cookie set is used when it has one, otherwise the shared set from StormData.
    document.cookieSet=lc.getCookieSet();
    if(document.cookieSet==null)
    {
      document.cookieSet = sdata.getCookieSet();
    }

    try
    {
      // Save the response headers as _http_ properties
      int index = 1;

      // try to determine the charset to use when parsing from the
      // content-type which could be
      //  text/html; charset=utf-8
      String enc=extractCharset(lc.getContentType());
      if(enc!=null)
      {
        this.charset=enc;
        encodingLocked=true; // can't be changed by meta or xml encoding
      }

      // Headers are read from index 1 until the loader returns a null key or value. Set-Cookie
      // values go into the cookie set and are not stored as properties; every other header is
      // saved as "_http_" plus its lowercased name, so "Content-Type" becomes
      // "_http_content-type".
      while(true)
      {
        String key= lc.getHeaderFieldKey(index);
        String value=lc.getHeaderField(index);
        if(key==null || value==null)
        {
          break;
        }
        else if(key.equalsIgnoreCase("set-cookie"))
        {
          document.setCookie(value);
        }
        else
        {
          // see if encoding supplied on content-type header,
          // only when the system property "http.useCharset" is "true".
          String useCharset=Defs.sysProperty("http.useCharset");
          if(useCharset!=null && useCharset.equalsIgnoreCase("true"))
          {
            if(!encodingLocked)
            {
              if(key.equalsIgnoreCase("content-type"))
              {
                enc=extractCharset(value);
                if(enc!=null)
                {
                  this.charset=enc;
                }
              }
            }
          }

          key = "_http_" + key.toLowerCase();
          document.setHttpProperty(key, value);
        }
        index++;
      }

      // Any failure reading the referer is ignored, so a loader without request properties does
      // not stop the parse.
      try
      {
        // Save referrer for JavaScript
        String ref=lc.getRequestProperty("referer");

        if(ref!=null)
        {
          document.setHttpProperty("_http_referer", ref);
        }
      }
      catch(Throwable t)
      {
      }

      InputStream is = lc.getInputStream();

      // A null stream leaves nothing to parse, so it is reported as an IOException naming the
      // location.
      if(is==null)
      {
        throw new IOException("Could not connect to: " + lc.getLocation()); //$NON-NLS-1$
      }

      String urlString=lc.getLocation();
      if(urlString!=null)
      {
        firePropertyChange("location", null, urlString);
      }

      // Parse HTML
      document.setDefaultCharset(charset);
      // A null charset leaves detection to the lexer; the locked flag decides whether a meta tag
      // or XML header may still change it.
      lexer.setInputStream(is,charset);
      lexer.setLockedEncoding(encodingLocked); // don't change encoding from xml header or meta http-equiv

      try
      {
        lexer.parse();

        if(Debug.trace && document == null)
        {
          Debug.trace("do_parse: Document is null");
        }

        if(document != null)
        {
          // The document's default charset becomes the one the lexer ended with, which differs
          // from the starting charset when a meta tag or XML header switched it.
          document.setDefaultCharset(lexer.getEncoding());
        }
      }
      catch (OutOfMemoryError e)
      {
        throw new ICEException(1,3,2);
      }
      catch(RuntimeException e)
      {
        if( Debug.ex )
        {
          Debug.ex( e );
        }
        if(Debug.trace)
        {
          Debug.trace("Do not be scared - this exception is caught!");
        }
        throw new IOException("Parsing problem");
      }
      catch( IOException e )
      {
        throw e;
      }
      finally
      {
        // The stream is closed on every path, including the rethrown exceptions.
        is.close();
      }
    }
    finally
    {
      this.lexer=null;
    }
  }

  /**
   * Returns the trimmed text after the first '=' following "charset" (matched ignoring case), so
   * "text/html; charset=utf-8" gives "utf-8". Returns null when there is no "charset", no '='
   * after it, or nothing after the '='. value must be non-null.
   */
  private String extractCharset( String value )
  {
    int ind;
    String charset = null;
    if((ind = value.toLowerCase().indexOf("charset")) != -1)
    {
      if((ind = value.indexOf('=',ind)) != -1)
      {
        ind++;
        if(ind != value.length())
        {
          charset = value.substring(ind).trim();
        }
      }
    }
    return charset;
  }

  /**
   * A frameset document has no layout of its own, so the end-of-rendering and
   * zero-outstanding-images notices are sent directly; any other document gets a layout refresh.
   */
  public void parsingDone()
  {
    if (document != null && document.isFrameset)
    {
      firePropertyChange("contentRendering", null, "end");
      firePropertyChange("outstandingImages", null, "0");
    } else if (document != null)
    {
      layout.refresh(true);
    }
  }

  /**
   * Runs once the whole document is parsed, called from parse or do_document_close. A frameset
   * becomes child viewports unless viewNoframes or loadSingleOnly is set. Otherwise the URL
   * fragment is handed to the layout to scroll to once it is laid out, and the viewport's
   * marginwidth and marginheight properties are copied onto the body. In both cases the head is
   * then scanned for refresh directives.
   */
  private void finishParsing(String locationUrl)
  {
    if(Debug.trace && document == null)
    {
      Debug.trace("finalize_parsing: Document is null");
    }

    if(document == null)
    {
      return;
    }

    if( document.isFrameset && !viewNoframes && !loadSingleOnly)
    {
      processFrameset();
    }
    else
    {
      if(locationUrl!=null)
      {
        // idx is one past the '#', so "page.html#sec" gives "sec", while "page.html" (idx 0) and
        // "page.html#" (idx equal to the length) give no reference.
        int idx=locationUrl.indexOf('#')+1;
        if(idx>0 && idx<locationUrl.length())
        {
          String ref=locationUrl.substring(idx);
          layout.setWaitForRef(ref);
        }
      }

      // apply marginwidth and marginheight
      String marginWidth=(String)getViewportProperty("marginwidth");
      String marginHeight=(String)getViewportProperty("marginheight");
      if((marginWidth!=null)||(marginHeight!=null))
      {
        DElement body=document.getDBody();
        if(body!=null)
        {
          if(marginWidth!=null)
          {
            // Attribute ids 58 and 57 are the same ones processFrameset copies into a frame
            // viewport's marginwidth and marginheight properties; mutate then makes the layout
            // pick up the change.
            body.setAttribute(58,marginWidth);
          }
          if(marginHeight!=null)
          {
            body.setAttribute(57,marginHeight);
          }
          document.mutate();
        }
      }
	}

    // Only direct children of the head are examined. Each with name id 57 whose attribute 49
    // equals "refresh" in any case and whose attribute 31 is present schedules a refresh through
    // setupRefresh, provided metaRefreshEnabled is set.
    DNode head=document.getHead();
    if(head!=null)
    {
      for(DNode node=head.getFirstDChild();node!=null;node=node.next)
      {
        // meta http-equiv="refresh"
        if(node.getNameId()==57)
        {
          DElement el = (DElement)node;
          String httpEquiv = el.getAttribute(49);
          if(httpEquiv != null && httpEquiv.equalsIgnoreCase("refresh") && metaRefreshEnabled)
          {
            String cont = el.getAttribute(31);
            if (cont != null)
            {
              setupRefresh(cont);
            }
          }
        }
      }
    }
  }

  /**
   * Scrollbars are updated only when no parse or document.write is in progress, a body exists and
   * a pane exists, passing the document's right-to-left flag.
   */
  void onLayoutEnd()
  {
    firePropertyChange("contentRendering", null, "end");

    if(lexer==null)
    {
      if(document.getDBody()!=null)
      {
        if(layout.docPane!=null)
        {
          layout.docPane.updateScrollbars(document.isRTL());
        }
      }
    }

  }

  /**
   * Sends event id 13 to the body; a document without a body lets the frame data send the frameset
   * onload instead, if frames were built.
   */
  public void onLoadingDone()
  {
    firePropertyChange("contentRendering", null, "finished");
    objectPool.fireOutstandingImagesEvent();
    DElement body=document.getDBody();
    if(body!=null)
    {
      DOMEvent e=document.createDOMEvent(13,body);
      document.processEvent(e);
    }
    else
    {
      FramesetData fd=framesetData;
      if(fd!=null)
      {
        fd.sendFramesetOnload();
      }
    }
  }

  boolean canLoadImages()
  {
    return loadImages;
  }

  /**
   * Recomputes the rows and cols lists for a changed element and passes them to the existing frame
   * data; does nothing for a null element or when no frames were built. A missing attribute
   * becomes a single entry of 100 with type 1, as in processFrameset.
   */
  void updateFrameset(DElement nue)
  {
    if(nue==null)
    {
      return;
    }

    FramesetData fd=framesetData;
    if(fd==null)
    {
      return;
    }

    String rows = nue.getAttribute(28);
    String cols = nue.getAttribute(92);

    int[] rowsList;
    int[] rowsTypes;
    int[] colsList;
    int[] colsTypes;

    if(rows != null)
    {
      CoordsList crl = new CoordsList(rows);
      rowsList = crl.getListOfValues();
      rowsTypes = crl.getListOfTypes();
    }
    else
    {
      rowsList = new int[]{ 100 };
      rowsTypes = new int[]{ 1 };
    }

    if(cols != null)
    {
      CoordsList ccl = new CoordsList(cols);
      colsList = ccl.getListOfValues();
      colsTypes = ccl.getListOfTypes();
    }
    else
    {
      colsList = new int[]{ 100 };
      colsTypes = new int[]{ 1 };
    }

    fd.updateFramesetInfo(nue,rowsList,rowsTypes,colsList,colsTypes);
  }

  /**
   * Walks the subtree of the first "frameset" element depth first, using first-child, next-sibling
   * and parent links instead of recursion. Each element with tag id 34 opens a level in the frame
   * data with its rows and cols lists and a divider; each with tag id 33 creates a child viewport
   * with its URL. Afterwards the pilot's own component is removed, the child viewports are placed
   * in its container, and each frame URL is loaded unless empty or the page came from history.
   */
  protected void processFrameset()
  {
    NodeList nl = document.getElementsByTagName("frameset");
    if(nl.getLength() == 0)
    {
      return;
    }

    FramesetData fd=framesetData;
    // Any earlier frame data is released before a new one is built.
    if(fd!=null)
    {
      fd.dispose();
    }
    fd=new FramesetData(this);

    StormBase storm = getStorm();
    Vector url= new Vector();
    Vector viewports = new Vector();
    DNode node=(DNode)nl.item(0);
    DNode parent = node;
boolean first = true;
    do
    {
      DElement cs = (DElement)node;
      if(cs.tagId == 34)
      {
        // A present attribute 123 installs an OnresizeListener for this element on the viewport
        // container.
        if( cs.getAttribute(123) != null )
        {
          Component container=getViewportContainer();
          container.addComponentListener(new OnresizeListener(cs,document));
        }

        int[] rowsList;
        int[] rowsTypes;
        int[] colsList;
        int[] colsTypes;

        String rows = cs.getAttribute(28);
        String cols = cs.getAttribute(92);

        if(rows != null)
        {
          CoordsList crl = new CoordsList(rows);
          rowsList = crl.getListOfValues();
          rowsTypes = crl.getListOfTypes();
        }
        else
        {
          rowsList = new int[1];
          rowsTypes = new int[1];
          rowsList[0] = 100; //add 100% frame
          rowsTypes[0] = 1;
        }
        if(cols != null)
        {
          CoordsList ccl = new CoordsList(cols);
          colsList = ccl.getListOfValues();
          colsTypes = ccl.getListOfTypes();
        }
        else
        {
          colsList = new int[1];
          colsTypes = new int[1];
          colsList[0] = 100; //add 100%
          colsTypes[0] = 1;
        }

        // the outermost frameset gets no divider
        FramesDivider divider = null;
        if(first)
        {
          first = false;
        }
        else
        {
          Component comp=layout.docPane.createFramesDividerComponent();

          divider = new FramesDivider(comp);
          // Mouse listeners are attached only when noresize is absent or "false", so a divider
          // marked noresize cannot be dragged.
          String noresize = cs.getAttribute(65);
          if(comp != null && (noresize == null || noresize.equalsIgnoreCase("false")))
          {
            comp.addMouseListener(divider);
            comp.addMouseMotionListener(divider);
          }

          // frameborder and border are read from the parent element, not from this one.
          DElement p=(DElement)cs.getDParent();

          String frameborder = p.getAttribute(43);
          if(frameborder != null)
          {
            divider.setProperty("frameborder", frameborder);
          }
          String border = p.getAttribute(13);
          if(border != null)
          {
            divider.setProperty("border", border);
          }
        }

        fd.beginFrameset(cs,rowsList,rowsTypes,colsList,colsTypes,divider,getPilotViewport().getName());
      }
      else if(cs.tagId == 33)
      {
        // A missing src becomes "", which leaves the frame unloaded later; a non-empty src is
        // resolved against the document. An empty name is treated as no name.
        String src=cs.getAttribute(102);
        String name=cs.getAttribute(63);
        if(src==null)
        {
          src="";
        }
        if(src.length()>0)
        {
          src=document.resolveUrl(src);
        }
        if(name!=null && name.length()==0)
        {
          name=null;
        }

        Viewport vp = new Viewport(getStorm(),name);
        vp.setFrameArrayMember();

        Component comp=layout.docPane.createFramesDividerComponent();

        FramesDivider divider = new FramesDivider(comp);
        // Only frames the frame data accepts are recorded; viewports and url grow together, so
        // index i of one matches index i of the other.
        if(fd.addFramesetChild(vp,divider))
        {
          viewports.addElement(vp);
          url.addElement(src);

          String scrolling=cs.getAttribute(97);
          if(scrolling!=null)
          {
            vp.setProperty("scrolling",scrolling);
          }
          String marginWidth=cs.getAttribute(58);
          if(marginWidth!=null)
          {
            vp.setProperty("marginwidth",marginWidth);
          }
          String marginHeight=cs.getAttribute(57);
          if(marginHeight!=null)
          {
            vp.setProperty("marginheight",marginHeight);
          }

          DElement p=(DElement)cs.getDParent();

          String frameborder = p.getAttribute(43);
          if(frameborder != null)
          {
            divider.setProperty("frameborder", frameborder);
          }
          String border = p.getAttribute(13);
          if(border != null)
          {
            divider.setProperty("border", border);
          }

          String noresize = cs.getAttribute(65);
          if(comp != null && (noresize == null || noresize.equalsIgnoreCase("false")))
          {
            comp.addMouseListener(divider);
            comp.addMouseMotionListener(divider);
          }
        }
      }

      // Descends into a frameset's first child; otherwise climbs until a node has a next sibling,
      // calling endFrameset for each node with name id 34 entered on the way up, so each level
      // opened in descent is closed. The walk ends when the climb returns to the root.
      if( ( cs.tagId == 34 ) && ( node.getFirstDChild() != null ) )
      {
        node = node.getFirstDChild();
      }
      else
      {
        while(node != parent && node.next == null)
        {
          node = node.parent;
          if(node.getNameId() == 34)
          {
            fd.endFrameset();
          }
        }

        if(node != parent)
        {
          node = node.next;
        }
      }
    }
    while(node != parent);

    Viewport pilotViewport=getPilotViewport();

    // The pilot's own component is removed before the frames are added, so only the frames occupy
    // the container.
    pilotViewport.removePilotComponent();

    int n=viewports.size();
    for(int i=0;i!=n;i++)
    {
      // Each frame viewport shares the pilot viewport's container and becomes its child.
      Viewport v=(Viewport)viewports.elementAt(i);
      v.setContainer(pilotViewport.getContainer());
      pilotViewport.addChild(v);
    }
    // framesetData is published before any frame starts loading.
    framesetData=fd;
    int count = viewports.size();
    for (int i=0; i!=count; ++i)
    {
      Viewport vp = (Viewport) viewports.elementAt(i);
      String loadUrl=(String) url.elementAt(i);

      storm.clearViewportContent("text/html",vp);

      // Frames with an empty src, and every frame when the page came from history, are only
      // cleared here. Others get a content loader with this document's base URL as referer and are
      // rendered fully when isLoadedSynchronously is set. For history pages the "childrenReady"
      // viewport notice below announces that the child viewports exist.
      if (loadUrl.length()!=0 && !isFromHistory)
      {
        ContentLoader lc=storm.getContentLoaderFactory().createContentLoader(loadUrl,null);
        lc.setReferer(document.getBaseUrl());
        if(isLoadedSynchronously)
          storm.renderViewportContentFully(lc,vp);
        else
          storm.renderViewportContent(lc,vp);
      }
    }

    if( isFromHistory )
    {
      firePropertyChange("viewport", null,"childrenReady");
    }
  }

  /**
   * For event id 19 a form element runs its handler only when it is the event's own target, not
   * when the event reaches it from a descendant; every other case is allowed.
   */
  protected boolean allowedToRunHandler(DOMEvent event, DNode node)
  {
    switch(event.getTypeId())
    {
      case 19:
        if(((node instanceof DFormElement)) && (event.getTarget() != node))
        {
          return false;
        }
    }
    return true;
  }

  protected DynamicObject getScriptHandlerThis(DNode node,DOMEvent event)
  {
    DynamicObject thisObj = node;

    // body and frameset load/unload handlers run without a this object
    if((node.tagId ==  13 || node.tagId ==  34) &&
       (event.typeId==13 || event.typeId==14))
    {
      thisObj=null;
    }

    return thisObj;
  }

  /**
   * Runs a script handler under the lock, so eventCancelled refers to this handler alone: the flag
   * is cleared first, and if document.write raises it while the handler runs, the event is
   * cancelled. For event ids 5 and 7 the handler's result is inverted, so there a true result
   * prevents the default action; for all other events a false result does.
   */
  protected void evalScriptHandlerListeners(DNode node,DOMEvent event,Object obj)
  {
    if(obj!=null && allowedToRunHandler(event,node))
    {
      DynamicObject funcOwner = getScriptHandlerThis(node,event);
      boolean returnValue;

      synchronized(lock)
      {
        if(eventCancelled)
        {
          eventCancelled=false;
        }
        returnValue=evalScript("ECMAScript", obj, event, funcOwner);
        if(eventCancelled)
        {
          event.cancel=true;
          eventCancelled=false; // may be changed by use of document.write
        }
      }

      if( (event.typeId==5) || (event.typeId==7) )
      {
        returnValue=!returnValue;
      }

      if(!returnValue)
      {
        event.preventDefault();
      }
    }
  }

  /**
   * Passes the name and color to CSSUtil's color table.
   */
  public static void addColorDefinition(String name,java.awt.Color color)
  {
    CSSUtil.addColorDefinition(name,color);
  }

  public static DStyleSheet getUserStyleSheet(StormBase storm)
  {
    return CSSManager.getUserStyle(StormData.get(storm));
  }

  /**
   * Backs the script constructor Option(text, value): the first argument becomes the text and the
   * second the value, with null turned into ""; absent arguments are left unset.
   */
  protected Object script_createOption(Object[] args)
  {
    DOptionElement dn=(DOptionElement)document.createElement(63);

    if(args.length>=1)
    {
      Object o=args[0];

      dn.setText(o==null?"":o.toString());

      if(args.length>=2)
      {
        o=args[1];

        dn.setValue(o==null?"":o.toString());
      }
    }

    return dn;
  }

  /**
   * Only the name "Msxml2.DOMDocument" is supported, returning a fresh document from the same DOM;
   * any other name gives null.
   */
  protected Object script_createActiveXObject(String name)
  {
    if("Msxml2.DOMDocument".equals(name))
    {
      if (Debug.trace)
      {
        Debug.trace("WindowObj.script_ActiveXObject 2");
      }
      return document.getDom().createDDocument(this,false);
    }

    return null;
  }

  protected Object script_getDOMImplementation()
  {
    return document.getDom();
  }

  /* nonstandard way to access document follows*/

  public final DynamicObject getDocumentObject()
  {
    return getDDocument();
  }

  public void updateFrameList()
  {
    getView().updateFrameList();
  }

  /**
   * Maps a window property name to a body event attribute index, or -1. The length picks the
   * candidate and a full compare confirms it: "onload" has length 6 and 'l' at position 2, giving
   * 78 - 1 = 77, while "onbind" fails the compare and gives -1.
   */
  private int bodyEventIndex(String key)
  {
    int evt=0;
    String expectedKey=null;

    int len=key.length();

    if(len==6)
    {
      char c=key.charAt(2);
      if(c=='b')
      {
        evt=70;
        expectedKey="onblur";
      }
      else if(c=='l')
      {
        evt=78;
        expectedKey="onload";
      }
    }
    else if(len==7)
    {
      evt=74;
      expectedKey="onfocus";
    }
    else if(len==8)
    {
      evt=87;
      expectedKey="onunload";
    }

    // The reference test is a shortcut for identical strings; equals decides the rest.
    if((expectedKey!=null) && (expectedKey!=key) && (!expectedKey.equals(key)))
    {
      evt=0;
    }

    return evt-1;
  }

  /**
   * Body event handlers assigned through window before a body exists, keyed by the index from
   * bodyEventIndex; moveToBodyTmpBodyEventHandlers transfers them to the body.
   */
  HashArray tmpBodyEventHandlers;


  private void putTmpBodyHandler(int index,Object value)
  {
    if(tmpBodyEventHandlers==null) tmpBodyEventHandlers=new HashArray();
    tmpBodyEventHandlers.put(index,value);
  }

  private Object getTmpBodyHandler(int index)
  {
    HashArray hsh=tmpBodyEventHandlers;
    if(hsh!=null)
    {
      return hsh.get(index);
    }
    return null;
  }

  /**
   * The table is detached before copying, so handlers are moved at most once; if there is still no
   * body they are dropped.
   */
  void moveToBodyTmpBodyEventHandlers()
  {
    HashArray hsh=tmpBodyEventHandlers;
    tmpBodyEventHandlers=null;
    if(hsh!=null)
    {
      DNode body=document.getDBody();
      if(body!=null)
      {
        HashArray.Iterator it=hsh.newIterator();

        for(it.start();!it.done();it.next())
        {
          HashArray.Entry entry=it.entry();
          body.setDAttr(entry.index(),entry.value,false);
        }

      }
    }
  }

  /**
   * predefinedIndex decides the route: negative names are methods returned wrapped, positive names
   * are special values, and zero falls through to the body event names. A body event name reads
   * the body's slot, or the stored handler while no body exists; every other name goes to the base
   * class.
   */
  public Object getDynamicValueOnWindow(DynamicObject thisObj,String key,DynEnv env)
  {
    int item=predefinedIndex(key);

    if(item<0)
    {
      // NonStandard Call, execute method with env
      return env.wrapMethod(thisObj, key);
    }

    if(item>0)
    {
      // NonStandard Call, get special value
      return specialValue(item,env);
    }

    int bodyIndex=bodyEventIndex(key);
    if(bodyIndex>=0)
    {
      Object obj;
      DNode body=document.getDBody();
      if(body!=null)
      {
        obj=body.getSlot(key,env);
      }
      else
      {
        obj=getTmpBodyHandler(bodyIndex);
      }

      return obj;
    }
    return super.getDynamicValueOnWindow(thisObj,key,env);
  }

  /**
   * Returns 1 after storing a body event handler, on the body or stored for later, and 1 for any
   * special value, which setSpecialValue accepts without storing. Names that map to methods are
   * not assigned and give 2. Other names go to the base class.
   */
  public int setDynamicValueOnWindow(DynamicObject thisObj,String key,Object value,DynEnv env)
  {
    int item=predefinedIndex(key);

    if(item<0)
    {
      // NonStandard Call, omit
    }
    else if(item>0)
    {
      return setSpecialValue(item,value,env);
    }
    else
    {
      int ind=bodyEventIndex(key);
      if(ind>=0)
      {
        DNode body=document.getDBody();
        if(body!=null)
        {
          body.setDAttr(ind,value,false);
        }
        else
        {
          putTmpBodyHandler(ind,value);
        }
        return 1;
      }
      else
      {
        return super.setDynamicValueOnWindow(thisObj,key,value,env);
      }
    }

    return 2;
  }

  /**
   * Only the negative predefined names, "Option" and "ActiveXObject", are run here;
   * execSpecialMethod sends them to script_createOption and script_createActiveXObject.
   */
  public Object execDynamicMethodOnWindow(DynamicObject thisObj,String key,Object[] args,DynEnv env)
  {
    int item=predefinedIndex(key);
    if(item<0)
    {
      // NonStandard Call, execute method for env
      return execSpecialMethod(item,args,env);
    }
    return super.execDynamicMethodOnWindow(thisObj,key,args,env);
  }

  /**
   * Negative constants name script methods, positive ones readable values, and PREDEF_NONE a name
   * that is not predefined.
   */
  private static final int PREDEF_NONE=0;
  private static final int PREDEF_OPTION_TAG=-2;
  private static final int PREDEF_ACTIVEX_OBJECT=-1;

  private static final int PREDEF_DOM_IMPLEMENTATION=1;
  private static final int PREDEF_EVENT=2;
  private static final int PREDEF_PAGE_X_OFFSET=3;
  private static final int PREDEF_PAGE_Y_OFFSET=4;

  // getter values
  private Object specialValue(int predefined,DynEnv env)
  {
    switch(predefined)
    {
      case PREDEF_DOM_IMPLEMENTATION:
      {
        return script_getDOMImplementation();
      }
      case PREDEF_EVENT:
      {
        return document.currentEvent;
      }

      // pageXOffset and pageYOffset are recognized but read as null.
      case PREDEF_PAGE_X_OFFSET:
      case PREDEF_PAGE_Y_OFFSET:
      {
        break;
      }
    }
    return null;
  }

  // every put on a predefined value is accepted
  private int setSpecialValue(int predefined,Object value,DynEnv env)
  {
    return 1;
  }

  /**
   * Any index without a case gives the scripter's void value.
   */
  private Object execSpecialMethod(int predefined,Object[] args,DynEnv env)
  {
    switch(predefined)
    {
      case PREDEF_ACTIVEX_OBJECT:
      {
        return script_createActiveXObject(env.toStr(args, 0));
      }

      case PREDEF_OPTION_TAG:
      {
        return script_createOption(args);
      }

      case PREDEF_NONE:
      {
        break;
      }
    }

    return env.wrapVoid();
  }

  /**
   * Picks a candidate by length and, for length 11, by the character at position 4, then requires
   * an exact, case-sensitive match: "pageYOffset" gives PREDEF_PAGE_Y_OFFSET while "pagexoffset"
   * gives PREDEF_NONE.
   */
  private static int predefinedIndex(String name)
  {
    int retVal=0;

    String shouldBe=null;

    switch(name.length())
    {
      case 6:
        shouldBe="Option";
        retVal=PREDEF_OPTION_TAG;
        break;
      case 11:
      {
        char type=name.charAt(4);
        if(type=='X')
        {
          shouldBe="pageXOffset";
          retVal=PREDEF_PAGE_X_OFFSET;
        }
        else if(type=='Y')
        {
          shouldBe="pageYOffset";
          retVal=PREDEF_PAGE_Y_OFFSET;
        }
        break;
      }

      case 13:
        shouldBe="ActiveXObject";
        retVal=PREDEF_ACTIVEX_OBJECT;
        break;
      case 5:
        shouldBe="event";
        retVal=PREDEF_EVENT;
        break;
      case 17:
        shouldBe="DOMImplementation";
        retVal=PREDEF_DOM_IMPLEMENTATION;
        break;
    }
    if(shouldBe!=null && shouldBe!=name && !shouldBe.equals(name))
    {
      retVal=PREDEF_NONE;
    }

    return retVal;
  }

   /* form snapshot */

  private static class Snapshot
  {
    /**
     * Maps a Context for each named form field to its state: a String for text, hidden and
     * textarea fields, a Boolean for checkbox and radio, and a Vector of one Boolean per option
     * for a select.
     */
    private HashArray values;
    /**
     * Pane scroll offsets at capture time; both stay 0 if there was no pane.
     */
    private int scrollX;
    private int scrollY;

    /**
     * Identifies a form field by its ordinal among the counted fields plus its form id, form name
     * and field name.
     */
    private static class Context
    {
      /**
       * Ordinal assigned the same way by getSnapshot and applySnapshot, so an unchanged page
       * structure yields the same numbers.
       */
      private final int number;
      private final String formId;
      private final String formName;
      private final String inputName;

      private Context(int number,String formId,String formName,String inputName)
      {
        this.number=number;
        this.formId=formId;
        this.formName=formName;
        this.inputName=inputName;
      }

      /**
       * Equality and hashCode use the ordinal only; equalContext performs the stricter name check.
       */
      public boolean equals(Object obj)
      {
        Context context=(Context)obj;
        return context.number==number;
      }

      /**
       * Compares form id, form name and field name ignoring case, treating two nulls as equal.
       */
      public boolean equalContext(Context context)
      {
        return (context.formId==null ? formId==null : context.formId.equalsIgnoreCase(formId))&&
               (context.formName==null ? formName==null : context.formName.equalsIgnoreCase(formName))&&
               (context.inputName==null ? inputName==null : context.inputName.equalsIgnoreCase(inputName));
      }

      public int hashCode()
      {
        return number;
      }

      public String toString()
      {
        return "Context [\r\n"+
               "    number     : "+number+"\r\n"+
               "    form ID    : "+formId+"\r\n"+
               "    form name  : "+formName+"\r\n"+
               "    input name : "+inputName+"\r\n"+
               "]";
      }
    }
  }

  /**
   * A null snapshot or missing document leaves the page unchanged. Inputs, textareas and selects
   * are walked in the same order as getSnapshot, renumbering fields so each looks up the entry
   * stored under its ordinal. When an entry is missing or its names differ, the rest of that
   * element kind is skipped. The scroll position is preset in the layout for later layouts and
   * also applied to the pane when one exists.
   */
  public void applySnapshot(Object obj)
	{
		if(obj==null)
		{
			return;
		}

    Snapshot snapshot=(Snapshot)obj;

    DDocument doc=(DDocument)getDocument();
		if(doc==null)
    {
      return;
    }

    if(snapshot.values!=null)
    {
      int number=0;

      {
        NodeList nl=doc.getElementsByTagName("input");
        if(nl!=null)
        {
          for(int i=0;i<nl.getLength();i++)
          {
            DInputElement dn=(DInputElement)nl.item(i);

            String name=dn.getName();
            if(name!=null)
            {
              String type=dn.getType();
              if(type!=null)
              {
                number++;
                Snapshot.Context ctx=createContext(number,name,dn);
                // Only text, hidden, checkbox and radio inputs are restored; other named types
                // still take an ordinal, as they do in getSnapshot.
                if( (type.equals("text")) || (type.equals("hidden")) )
                {
                  HashArray.Entry entry=findEntry(ctx,snapshot.values);
                  if(entry==null || !ctx.equalContext((Snapshot.Context)entry.key()))
                  {
                    break;
                  }
                  if(entry.value!=null)
                  {
                    dn.setValue((String)entry.value);
                  }
                }
                else if(type.equals("checkbox"))
                {
                  HashArray.Entry entry=findEntry(ctx,snapshot.values);
                  if(entry==null || !ctx.equalContext((Snapshot.Context)entry.key()))
                  {
                    break;
                  }
                  if(entry.value!=null)
                  {
                    dn.setChecked(((Boolean)entry.value).booleanValue());
                  }
                }
                else if(type.equals("radio"))
                {
                  // Radio buttons share a name, so their key appends "_" and the value of
                  // attribute 114, giving each button of a group its own entry.
                  DAttr attr=dn.getDAttr(114);
                  if(attr!=null)
                  {
                    Snapshot.Context ctx2=new Snapshot.Context(
                      ctx.number,ctx.formId,ctx.formName,ctx.inputName+"_"+attr.getValue());

                    HashArray.Entry entry=findEntry(ctx2,snapshot.values);
                    if(entry==null || !ctx2.equalContext((Snapshot.Context)entry.key()))
                    {
                      break;
                    }
                    if(entry.value!=null)
                    {
                      dn.setChecked(((Boolean)entry.value).booleanValue());
                    }
                  }
                }
              }
            }
          }
        }
      }

      {
        NodeList nl=doc.getElementsByTagName("textarea");
        if(nl!=null)
        {
          for(int i=0;i<nl.getLength();i++)
          {
            DTextAreaElement dn=(DTextAreaElement)nl.item(i);

            String name=dn.getName();
            if(name!=null)
            {
              number++;
              Snapshot.Context ctx=createContext(number,name,dn);

              HashArray.Entry entry=findEntry(ctx,snapshot.values);
              if(entry==null || !ctx.equalContext((Snapshot.Context)entry.key()))
              {
                break;
              }
              if(entry.value!=null)
              {
                dn.setValue((String)entry.value);
              }
            }
          }
        }
      }

      {
        NodeList nl=doc.getElementsByTagName("select");
        if(nl!=null)
        {
          for(int i=0;i<nl.getLength();i++)
          {
            DSelectElement dn=(DSelectElement)nl.item(i);

            String name=dn.getName();
            if(name!=null)
            {
              number++;
              Snapshot.Context ctx=createContext(number,name,dn);

              HashArray.Entry entry=findEntry(ctx,snapshot.values);
              if(entry==null || !ctx.equalContext((Snapshot.Context)entry.key()))
              {
                break;
              }
              // Options are restored by index, as far as both the stored list and the select go.
              Vector vect=(Vector)entry.value;
              for(int j=0;j<dn.getLength() && j<vect.size();j++)
              {
                Boolean bool=(Boolean)vect.elementAt(j);
                if(bool!=null)
                {
                  DOptionElement opt=(DOptionElement)dn.item(j);
                  opt.setSelected(bool);
                }
              }
            }
          }
        }
      }
    }

    layout.setPresetScrollPosition(snapshot.scrollX,snapshot.scrollY);
    if(layout.docPane!=null)
    {
      layout.docPane.setScrollPosition(snapshot.scrollX,snapshot.scrollY);
    }
  }

  /**
   * Returns null when there is no document. Every input with a name and a type, every named
   * textarea and every named select takes the next ordinal whether or not its state is stored: a
   * named text input, a named submit input and a named select get 1, 2 and 3, with only 1 and 3
   * stored. A textarea whose value is null also takes an ordinal without an entry.
   */
  public Object getSnapshot()
  {
    Snapshot snapshot=null;

    DDocument doc=(DDocument)getDocument();
    if(doc!=null)
    {
      snapshot=new Snapshot();
      snapshot.values=new HashArray(Defs.NO_SYNCHRONIZATION);
      int number=0;

      {
        NodeList nl=doc.getElementsByTagName("input");
        if(nl!=null)
        {
          for(int i=0;i<nl.getLength();i++)
          {
            DInputElement dn=(DInputElement)nl.item(i);

            String name=dn.getName();
            if(name!=null)
            {
              String type=dn.getType();
              if(type!=null)
              {
                number++;
                Snapshot.Context ctx=createContext(number,name,dn);

                if( (type.equals("text")) || (type.equals("hidden")) )
                {
                  snapshot.values.put(ctx,dn.getValue());
                }
                else if(type.equals("checkbox"))
                {
                  snapshot.values.put(ctx,new Boolean(dn.getChecked()));
                }
                else if(type.equals("radio"))
                {
                  DAttr attr=dn.getDAttr(114);
                  if(attr!=null)
                  {
                    Snapshot.Context ctx2=new Snapshot.Context(
                      ctx.number,ctx.formId,ctx.formName,ctx.inputName+"_"+attr.getValue());

                    snapshot.values.put(ctx2,new Boolean(dn.getChecked()));
                  }
                }
              }
            }
          }
        }
      }

      {
        NodeList nl=doc.getElementsByTagName("textarea");
        if(nl!=null)
        {
          for(int i=0;i<nl.getLength();i++)
          {
            DTextAreaElement dn=(DTextAreaElement)nl.item(i);

            String name=dn.getName();
            if(name!=null)
            {
              number++;
              Snapshot.Context ctx=createContext(number,name,dn);
              String value=dn.getValue();
              if(value!=null)
              {
                snapshot.values.put(ctx,value);
              }
            }
          }
        }
      }

      {
        NodeList nl=doc.getElementsByTagName("select");
        if(nl!=null)
        {
          for(int i=0;i<nl.getLength();i++)
          {
            DSelectElement dn=(DSelectElement)nl.item(i);

            String name=dn.getName();
            if(name!=null)
            {
              number++;
              Snapshot.Context ctx=createContext(number,name,dn);
              Vector options=new Vector();

              for(int j=0;j<dn.getLength();j++)
              {
                DOptionElement opt=(DOptionElement)dn.item(j);
                options.addElement(new Boolean(opt.getSelected()));
              }
              snapshot.values.put(ctx,options);
            }
          }
        }
      }

      snapshot.values.sealObject();

      if(layout.docPane!=null)
      {
        snapshot.scrollX=layout.docPane.getScrollX();
        snapshot.scrollY=layout.docPane.getScrollY();
      }
    }

    return snapshot;
  }

  /**
   * Builds the context for a field: form id and name come from attributes 50 and 63 of the nearest
   * ancestor with name id 32, and stay null when the walk meets name id 13 first.
   */
  private Snapshot.Context createContext(int number,
                                   String name,
                                   DNode node)
  {
    String formId=null;
    String formName=null;

    // walk up to the enclosing form, stopping at the body
    DNode form=node.getParentDNode();
    do
    {
      if(form.getNameId()==13)
      {
        form=null;
      }
      else if(form.getNameId()==32)
      {
        DAttr attr=form.getDAttr(50);
        if(attr!=null)
        {
          formId=attr.getValue();
        }

        attr=form.getDAttr(63);
        if(attr!=null)
        {
          formName=attr.getValue();
        }
        form=null;
      }
      else
      {
        form=form.getParentDNode();
      }
    }
    while(form!=null);

    return new Snapshot.Context(number,formId,formName,name);
  }

  /**
   * Linear scan using Context.equals, so it matches by ordinal only; the caller then checks names
   * with equalContext. Returns null when no entry has that ordinal.
   */
  private HashArray.Entry findEntry(Snapshot.Context ctx,HashArray hashArray)
  {
    HashArray.Entry[] entries=hashArray.getEntries();
    for (int i=0;i<entries.length;i++)
    {
      if(entries[i].key().equals(ctx))
      {
        return entries[i];
      }
    }
    return null;
  }

  /**
   * Asks the default toolkit to prepare the image at its own size inside a privileged block;
   * returns true only when the toolkit reports it ready. The identity test against Boolean.TRUE
   * holds because run returns only the two Boolean constants.
   */
  static boolean prepareImage( final Image img, final ImageObserver obs )
  {
    final Toolkit t = Toolkit.getDefaultToolkit();
    return Boolean.TRUE == SecurityKit.doPrivileged( new BoxedCode(){
    public Object run() { return t.prepareImage( img, -1, -1, obs ) ? Boolean.TRUE : Boolean.FALSE;}});
  }
  /**
   * Parses a delay, a separator, an optional "url=" and an optional quoted URL, then posts a
   * RefreshItem after the delay. For "0;url='b.html'" the ';' is at 1, the delay is 0, "url=" is
   * skipped, the quote at 6 moves begin to 7 and the closing quote at 13 sets end, giving
   * "b.html". For "10" there is no separator, so the whole text is the delay and the base URL
   * reloads after 10000 ms.
   */
  void setupRefresh( String cont )
  {
    // refresh metadata is in form 5; URL=http://refresh.example/
    int length = cont.length();
    int begin = 0; // current parse pos
    int end = length; // current parse end
    // first trim beginning
    begin = CharKit.trimStart( cont, begin, end );
    end   = CharKit.trimEnd( cont, begin, end );

    // find ';' or ',' occurance to determine end of time spec
    int scanPos = cont.indexOf( ';', begin );
    // ';' is preferred; ',' is only looked for when there is no ';'.
    if( scanPos < 0 )
    {
      scanPos = cont.indexOf( ',', begin );
    }

    int time = -1;
    // either time spec or 'url=' version if no ',;'
    if( scanPos >= 0 )
    {
      // parse int out of begin set to scanPos, 
      // and set begin past separator
      time = CSSUtil.parseInt( cont, begin, scanPos, -1 );

      // begin moves past the separator and any following spaces.
      begin = CharKit.trimStart( cont, scanPos + 1, end );
    }

    // scan past possible 'url=', if not place in 
    // 'begin' as first scanning run found terminator
    if( cont.regionMatches( true, begin, "url=", 0, 4 ) )
    {
      begin += 4;
      begin = CharKit.trimStart( cont, begin, end );
    }

    // look for quoted string
    if( begin != end )
    {
      char cand = cont.charAt( begin );
      // A leading quote is dropped and the URL ends at the matching closing quote; without a
      // closing quote it runs to the trimmed end.
      if( ( cand == '\'' ) || ( cand == '"' ) )
      {
        begin++;
        scanPos = cont.indexOf( cand, begin );
        if( scanPos >= 0 )
        {
          end = scanPos;
        }
      }
    }

    // When no separator supplied a delay, the remaining text is tried as a number; if it parses,
    // begin is set to end so the same text is not also taken as a URL.
    if( time < 0 )
    {
      time = CSSUtil.parseInt( cont, begin, end, -1 );
      // then we found time spec, additionaly assert that 
      // begin will have been moved
      if( time >= 0 )
      {
        begin = end;
      }
    }

    String resolvedHref;

    // use 'this' URL if no other supplied
    if( begin == end )
    {
      // With no URL text the page refreshes its own base URL.
      resolvedHref = document.getBaseUrl();
    }
    else
    {
      String strippedHref = cont.substring( begin, end );
      resolvedHref = document.resolveUrl( strippedHref );
    }

    // what if unable to resolve location? Choose to
    // forget refreshing when this happens
    if( resolvedHref == null )
    {
      // A URL that cannot be resolved cancels the refresh.
      return;
    }

    // delay from seconds to milliseconds
    int msDelay = ( time >= 0 ) ? ( time * 1000 ) : 0;

    // A missing or unparsable delay counts as 0 ms, so the refresh is posted at once.
    new RefreshItem( document, resolvedHref, msDelay ).postToEventThread( msDelay );
  }

	/**
	 * Runs the download on a daemon thread, which does not keep the JVM alive, and passes the
	 * current document id so the result can be dropped if the viewport loads another document
	 * meanwhile.
	 */
	void startDownload(String href,Object listener,Scripter scripter)
	{
		int documentId=getPilotViewport().getDocumentId();
		Thread th=new DownloadThread(this,href,listener,scripter,documentId);
		th.setDaemon(true);
		th.start();
	}

	/**
	 * Fetches the resolved URL as text and hands it to the script callback on the event thread. It
	 * gives up without a callback when the document id changed before opening, after opening or
	 * after reading, when the URL's origin differs from the document's base URL, or on an
	 * IOException. The reader is closed on every path.
	 */
	void do_download(final String href,final Object listener,final Scripter scripter,final int documentId)
	{
		if(documentId!=getPilotViewport().getDocumentId())
		{
			return;
		}

		String loadUrl=document.resolveUrl(href);

		if(!isSameOrigin(loadUrl,document.getBaseUrl()))
		{
			return;
		}

		final String contents;

		try
		{
			Reader reader=document.openUrlReader(loadUrl);

			try
			{
			  if(documentId!=getPilotViewport().getDocumentId())
			  {
				  return;
			  }

			  contents=IOKit.readAllStr(reader,4096);
			}
			finally
			{
				reader.close();
			}
		}
		catch(IOException e)
		{
      if(Debug.ex)
      {
        Debug.ex(e);
      }
			return;
		}

		if(documentId!=getPilotViewport().getDocumentId())
		{
			return;
		}

		(new DocAction(document,documentId)
		{
			// The callback receives a single argument, the downloaded text.
			protected void doit(DDocument doc)
			{
				Object[] args=new Object[1];
				args[0]=contents;
				scripter.evalCallback(getPilotViewport(),listener,args);
			}
		}).postToEventThread(0);
	}

	private static boolean isSameOrigin(String href,String baseUrl)
	{
		if(href==null || baseUrl==null)
		{
			return false;
		}
		try
		{
			URL target=new URL(href);
			URL base=new URL(baseUrl);
			int targetPort=target.getPort()<0 ? target.getDefaultPort() : target.getPort();
			int basePort=base.getPort()<0 ? base.getDefaultPort() : base.getPort();
			return target.getProtocol().equalsIgnoreCase(base.getProtocol())
			    && target.getHost().equalsIgnoreCase(base.getHost())
			    && targetPort==basePort;
		}
		catch(MalformedURLException e)
		{
			return false;
		}
	}
}
