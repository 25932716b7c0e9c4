/*
 * A Swing window that shows available update messages as HTML in a read-only editor pane and lets
 * the user start one download by clicking its install image. show builds the page from the allowed
 * message types and stores the collection, so mouseClicked can map a clicked anchor name back to a
 * message ID. A click calls DownloadAndInstall on that message and registers this window as its
 * listener. The IUpdateEvents callbacks then clear the in-progress flag so another install can
 * start; while the flag is set, clicks only show a message box.
 */
package isus;

import isus.shared.UpdateServiceProperties;
import isus.util.MessageBox;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.URL;
import java.util.Enumeration;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.html.HTMLDocument;

public class Browser extends JFrame implements HyperlinkListener, IUpdateEvents, MouseListener
{
    /**
     * Set when a click starts an install or a download begins; cleared by OnInstallEnd and
     * OnDownloadError. While it is set, no second install starts from this window.
     */
    private boolean m_jobinprogress;
    /**
     * Category of the last message written; a category header is emitted only when the next
     * message's category differs. It starts empty, so the first message with a non-empty category
     * gets a header.
     */
    private String m_cat;
    /**
     * Set by show and read by mouseClicked to look up messages; null until show has been called.
     */
    private IMessages m_coll = null;
    private UpdateServiceProperties m_prop;
    private JEditorPane jEditorPanel = new JEditorPane();

    public Browser(UpdateServiceProperties pa)
    {
        // Exceptions from building the window are printed, not thrown, so a failure leaves a
        // partly built frame.
        try
        {
            m_prop = pa;
            m_cat = "";
            jbInit();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    private void jbInit() throws Exception
    {
        ((JComponent)getContentPane()).setBorder(BorderFactory.createEmptyBorder(2,2,2,2));
        JPanel jp = new JPanel(new BorderLayout());
        jp.add(jEditorPanel, BorderLayout.CENTER);
        JScrollPane jsp = new JScrollPane(jp);
        jsp.setHorizontalScrollBarPolicy( JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED );
        jsp.setVerticalScrollBarPolicy( JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED );

        this.setTitle("FLEXnet Connect");
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        // Centres an 800x600 window: on a 1920x1080 screen the top-left corner lands at 560,240.
        this.setBounds(screenSize.width/2-400, screenSize.height/2-300, 800, 600);
        this.setSize(new Dimension(800, 600));
        jEditorPanel.setText("jEditorPane1");
        this.getContentPane().add(jsp, null);
        // The HTML content type makes later setText calls render as markup. The pane is not
        // editable, which mouseClicked checks before it maps a click.
        jEditorPanel.setContentType("text/html");
        jEditorPanel.setEditable(false);
        addWindowListener( new WindowAdapter(){

            public void windowClosing(WindowEvent e)
            {
                // Exits the JVM only when the Agent.SHUT_DOWN system property is set; otherwise
                // the frame's default close operation applies.
                if( System.getProperty(Agent.SHUT_DOWN)!=null )
                {
                    System.exit(0);
                }
            }
        });
    }

    /**
     * Returns an HTML fragment for one message: an optional category header, the escaped title
     * with an install link named '_' plus the message ID, the size with a time estimate, and the
     * details inserted without escaping.
     */
    public String addMessage(Message msg)
    {
        // add time

        String sret = "";
        double dtime = msg.getDownloadSizeEx();
        int nHrs = 0;
        int nMins = 0;
        int nSecs = 0;

        // Get the time estimation.
        // Whatever the user's going to do, we must give the time.

        String sText = "";
        // The estimate divides the download size by 1024 to get whole minutes: below 1024 it shows
        // '< 1' minute, and 3500 gives 3500/1024 = 3, shown as '< 3'.
        if(dtime < 1024)
        {
            sText = " &lt; 1 " + Strings.getUIString("IDS_MINUTE");
        }
        else
        {
            nHrs = 0;
            nSecs = 0 * (new Double(dtime).intValue() % 1024);
            nMins = new Double(dtime).intValue()/1024;
            sText = "&lt; " + new Integer(nMins).toString() + " " + Strings.getUIString("IDS_MINUTE");
            if(nSecs > 0)
            {
                sText = sText + " " + new Integer(nSecs).toString() + " " + Strings.getUIString("IDS_SECOND");
            }

        }


        if(m_cat.equals(msg.getCategory()) == false)
        {
            m_cat = msg.getCategory();
            sret = sret + "<div style='COLOR: white;BACKGROUND-COLOR: #0076eb;'><b>" + escapeHtml(m_cat) + "</b></div>";
        }
        String string_size = Strings.getUIString("IDS_PLAYUPDATE_SIZE");
        // Keeps only the text before the %s placeholder as the size label, so that UI string must
        // contain %s or substring throws.
        String sSize = string_size.substring(0, string_size.indexOf("%s") );
        sret = sret + "<TABLE WIDTH='100%' BORDER=0><TR><b>" + escapeHtml(msg.getTitle()) + "</b></TD><TD align='right'>";
        // mouseClicked reads this anchor name back later to find the message.
        sret += "<a name='_" + msg.getMsgID() + "' href='#'>" + loadImage("images/b_install.gif","Install") + "</a>";
        sret = sret + "</TD></TR>";
        sret += "<TR><TD align='left' valign='top' ><span>" + sSize + "<b>" + dtime + " " + Strings.getUIString("IDS_KB") + ", " +
                sText + "</b></span>";

        sret = sret + "</TD></TR>";
        sret = sret + "<TR><TD>" + msg.getDetails() + "</TD></TR>";
        sret = sret + "</TABLE><HR>";

        return sret;
    }

    /**
     * Replaces the five HTML-special characters with entities; null becomes an empty string.
     */
    private static String escapeHtml(String s)
    {
        if( s == null ) return "";
        StringBuffer buf = new StringBuffer(s.length());
        for( int i = 0; i < s.length(); i++ )
        {
            char c = s.charAt(i);
            switch( c )
            {
                case '&': buf.append("&amp;"); break;
                case '<': buf.append("&lt;"); break;
                case '>': buf.append("&gt;"); break;
                case '"': buf.append("&quot;"); break;
                case '\'': buf.append("&#39;"); break;
                default: buf.append(c);
            }
        }
        return buf.toString();
    }

    private String loadImage(String uri, String sNoimage)
    {
        URL imgURL;
        String sReturn = null;
        // Java 1.1, 1.2 and 1.3 runtimes get the plain fallback text instead of an img tag; newer
        // runtimes get an img tag pointing at the class-path resource URL.
        String sJavaVersion = System.getProperty("java.version");
        boolean bOldJava = (sJavaVersion.startsWith("1.3") ||
                       sJavaVersion.startsWith("1.2.") ||
                       sJavaVersion.startsWith("1.1.") );
        if( bOldJava )
        {
            sReturn = sNoimage;
        }
        else
        {
            imgURL = getClass().getResource(uri);
            sReturn = "<img name='img' border='0' src=" + imgURL.toExternalForm() + ">";
        }
        return sReturn;
    }

    public void show(IMessages pa)
    {
        String sret = "";
        // The collection is stored before rendering so that clicks can look up messages by ID.
        m_coll = pa;
        sret = sret + "<HTML>" + "<BODY STYLE='FONT-FAMILY:Tahoma;font-size:12pt'>" +
            "<div style='position:absolute;top:0;left:0;width:100%'>" +
            "<div style='background-color:#003366;'color='white'>" +
            loadImage("images/logo_UpdateService.gif","UpdateService") + "</div>";
        sret = sret + "<div style='position:relative;left:10;top:0;width:100%'>";
        sret = sret + "<TABLE cellspacing=0 cellpadding=0>" +
            "<TR><TD align='left' STYLE='FONT-SIZE: 14pt;COLOR: #0076eb'>" + Strings.getUIString("IDS_MSG_TITLE_DIALOG") + "</TD></TR>" +
            "</TABLE>";
        sret = sret + "</div>";

        sret += "<div>";

        sret += "<table border=0 style='position:relative;left:10'>" +
            "<tr><td colspan=3>" +
            "<p>" +
            Strings.getUIString("IDS_MSG_AVLBLE_TITLE") +
            "</p>" +
            "</td>" +
            "</tr>" +
            "<tr height=20><td colspan=3/> </tr>" +
            "</table>";
        sret += "</div>";

        for(int i=0; i < pa.getlength(); i++)
        {
            Message msg = (Message)pa.item(i);
            // Only messages whose type is 16, 48, 1, 33 or 49 are listed; all other types are
            // skipped.
            if( msg.getType() != 16 &&
                msg.getType() != 48 &&
                msg.getType() !=  1  &&
                msg.getType() !=33 &&
                msg.getType() !=49)
                continue ;

            // add support for one time download and info messages
            if(msg.getDownloadType() == 1)
            {
                // Messages with download type 1 appear only once IsReadyToPresent returns true;
                // other download types always appear.
                if(msg.IsReadyToPresent())
                {
                    sret = sret + addMessage(msg);
                }
            }
            else
                sret = sret + addMessage(msg);
        }
        sret = sret + "</BODY></HTML>";
        if(!(sret.length() == 0))
        {
            jEditorPanel.setText(sret);
            jEditorPanel.addMouseListener(this);
        }

        // Calls the inherited JFrame show to display the window once the content is set.
        super.show();
    }

    /**
     * Press, release, enter and exit only call calculatePosition; only a click can start an
     * install.
     */
    public void mousePressed(MouseEvent e) { calculatePosition(e); }
    public void mouseReleased(MouseEvent e) { calculatePosition(e); }
    public void mouseEntered(MouseEvent e) { calculatePosition(e); }
    public void mouseExited(MouseEvent e) { calculatePosition(e); }

    public void mouseClicked(MouseEvent e)
    {
        JEditorPane editor = (JEditorPane) e.getSource();
        if (!editor.isEditable())
        {
            Point pt = new Point(e.getX(), e.getY());
            // viewToModel maps the click point to a document offset; a negative result means there
            // is no text position, and the click is ignored.
            int pos = editor.viewToModel(pt);
            if (pos >= 0)
            {
                Document doc = editor.getDocument();
                if(doc instanceof HTMLDocument)
                {
                    // Reads the attributes of the character element under the click, which hold
                    // the anchor's attributes when the click hits the install link.
                    Element elm = ((HTMLDocument)doc).getCharacterElement(pos);
                    AttributeSet a = elm.getAttributes();
                    Enumeration e1 = a.getAttributeNames();
                    while( e1.hasMoreElements() )
                    {
                        Object attrName = e1.nextElement();
                        // Each attribute's string form is searched for 'name='. For example,
                        // 'name=_42 href=#' leaves '_42 href=#'; the leading underscore is dropped
                        // and the text from the first space is cut, which leaves 42.
                        String sret = a.getAttribute(attrName).toString();
                        if( sret.indexOf("name=") == -1 ) continue;
                        sret = sret.substring(sret.indexOf("name=") + 5).trim();

                        if(sret.startsWith("_"))
                        {
                            sret = sret.substring(1);
                        }
                        if(sret.indexOf(" ") != -1)
                        {
                            sret = sret.substring(0, sret.indexOf(" "));
                        }
                        for(int i=0; i<m_coll.getlength(); i++)
                        {
                            if(m_coll.item(i).getMsgID().equals(sret))
                            {
                                // A click while an install is running only shows a warning box and
                                // starts nothing.
                                if(m_jobinprogress == true)
                                {
                                    // display message
                                    MessageBox msgBox = new MessageBox("FLEXnet Connect", 1);
                                    msgBox.setText(Strings.getUIString("IDS_E_ANOTHERDOWNLOAD_INPROGRESS"));
                                    msgBox.show();
                                    break;
                                }
                                // The flag is set before the start, and registering this window as
                                // listener routes OnInstallEnd and OnDownloadError back here to
                                // clear it.
                                m_jobinprogress = true;
                                m_coll.item(i).addUpdateListener(this);
                                m_coll.item(i).DownloadAndInstall(false);
                                break;
                            }
                        }
                    }
                }
            }
        }
    }

    private void calculatePosition(MouseEvent e)
    {
        JEditorPane editor = (JEditorPane) e.getSource();
        if (!editor.isEditable())
        {
            Point pt = new Point(e.getX(), e.getY());
            int pos = editor.viewToModel(pt);
        }
    }

    public void hyperlinkUpdate(HyperlinkEvent e) {}

    /**
     * All IUpdateEvents callbacks return true except OnDownloadError, which returns false and,
     * like OnInstallEnd, clears the in-progress flag.
     */
    public boolean OnInstallStart() { return true; }
    public boolean OnInstallEnd(int InstallReturnValue)
    {
        m_jobinprogress = false;
        return true;
    }
    /**
     * Sets the flag as well, so a download reported through this listener blocks further clicks
     * until it ends or fails.
     */
    public boolean OnDownloadBegin()
    { m_jobinprogress = true; return true; }

    public boolean OnDownloadProgress(int Percentage, int TotalBytesToDownload, int BytesPerSecond)
    { return true; }
    public boolean OnDownloadComplete()
    {
        return true;
    }
    public boolean OnDownloadError(String desc)
    { m_jobinprogress = false; return false;}
}
