/*
 * Builds a fixed-size modal wizard window with Back, Next and Cancel buttons, and shows one of two
 * panels in it. The information panel shows plain text or an update's size and time estimate; the
 * authentication panel shows up to seven label and text field pairs. The constructor lays
 * everything out through jbInit; a caller then fills the page with DisplayText, DisplayUpdate or
 * DisplayAuthentication and shows the dialog. Because the dialog is modal, showing it blocks until
 * a button press or window close records the choice in m_iWizAction, which the caller then reads.
 * After an authentication page, getAuthenticationResults copies the typed values back into the
 * array that DisplayAuthentication laid out.
 */
package isus.util;

import isus.ICancel;
import isus.IMessage;
import isus.IMessage4;
import isus.Strings;
import isus.shared.Util;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.TextField;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextPane;
import javax.swing.border.TitledBorder;

public class WizardDialog extends JDialog implements ActionListener {

    /**
     * These three values serve two purposes: they are the button IDs accepted by setButtonText and
     * the values actionPerformed stores in m_iWizAction.
     */
    public static final int WIZ_NEXT=	 1;

    public static final int WIZ_BACK=	 2;

    public static final int WIZ_CANCEL=		-1;

    /**
     * Holds the user's choice after the dialog closes; it stays 0, which matches none of the WIZ_
     * constants, until a button is pressed or the window is closed.
     */
    public int m_iWizAction=0;

    private ICancel m_callback;
    private String m_name;

    /**
     * Authentication rows returned by the message in DisplayAuthentication; column 1 holds the
     * label text going in and is overwritten with the typed value by getAuthenticationResults, and
     * column 2 selects password echoing.
     */
    String m_sa[][]=null;

    // Labels
    JLabel m_header     = new JLabel();
    JLabel m_branding   = new JLabel();
    JLabel m_headermsg  = new JLabel();
    /**
     * A MultiLabel for the main body text, created with 62 as its second constructor argument;
     * DisplayText may later lower its limit to 32 through setMaxChars.
     */
    MultiLabel m_contentlabel = new MultiLabel("",62);
    JLabel m_downloadsize = new JLabel();
    JLabel m_timeremaining = new JLabel();
    JLabel m_status		= new JLabel();

    // Aqua theme Icons
    ImageIcon m_aqua = new ImageIcon("isus/images/bitmap1.jpg");
    ImageIcon m_isusicon = new ImageIcon("isus/images/isus.jpg");

    // Panels
    JPanel m_infopanel = new JPanel();
    JPanel    m_authPanel		= new JPanel();	// Authentication panel
    JPanel contentPane = new JPanel();
    JPanel headerPane = new JPanel();

    // Buttons
    JButton m_next 	    = new JButton();
    JButton m_back 	    = new JButton();
    JButton m_cancel 	= new JButton();

    // Aqua support.
    JLabel      m_aquaimage = new JLabel(m_aqua);

    // Authentication labels and entries
    JLabel		m_authText		= new JLabel("");	// Authentication prompt
    JLabel		m_auth1		= new JLabel("Field");	// Authentication label 1
    JLabel		m_auth2		= new JLabel("Field");	// Authentication label 2
    JLabel		m_auth3		= new JLabel("Field");	// Authentication label 3
    JLabel		m_auth4		= new JLabel("Field");	// Authentication label 4
    JLabel		m_auth5		= new JLabel("Field");	// Authentication label 5
    JLabel		m_auth6		= new JLabel("Field");	// Authentication label 6
    JLabel		m_auth7		= new JLabel("Field");	// Authentication label 7

    TextField	m_authValue1	= new TextField();		// Authentication value 1
    TextField	m_authValue2	= new TextField();		// Authentication value 2
    TextField	m_authValue3	= new TextField();		// Authentication value 3
    TextField	m_authValue4	= new TextField();		// Authentication value 4
    TextField	m_authValue5	= new TextField();		// Authentication value 5
    TextField	m_authValue6	= new TextField();		// Authentication value 6
    TextField	m_authValue7	= new TextField();		// Authentication value 7

    Thread myThread = null;

    private boolean bClicked = false;

    public WizardDialog() {
        // A null owner frame with modal set to true, so making the dialog visible blocks the
        // calling thread until dispose or a close ends it.
        super((Frame)null, true);
        addWindowListener(new WindowAdapter(){
            public void windowClosing(WindowEvent evt)
            {
                // Closing the window counts as cancel
                m_iWizAction=WIZ_CANCEL;
            }
        });

        //Perform any initializations that may be required
        try {
            // Any failure while building the layout is only printed, so the dialog is still
            // constructed, possibly with parts of it missing.
            jbInit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The message must also implement IMessage4, because the cast below throws ClassCastException
     * otherwise.
     */
    public void DisplayUpdate(IMessage iMsg) {
        m_headermsg.setText(Strings.getUIString("IDS_MSG_AVLBLE_TITLE"));
        m_next.setEnabled(true);
        m_back.setEnabled(false);
        m_cancel.setEnabled(true);
        // The message title becomes the body text, and only Next and Cancel are usable on this
        // page.
        m_contentlabel.setText( iMsg.getTitle(), false );

        // Check if any status message is required.
        if ((((IMessage4)iMsg).getDownloadType() & 1) >0)
        {
            m_downloadsize.setVisible(false);
            m_timeremaining.setVisible(false);
        }
        else
        {
            //create status label msgs for size and time
            String sSize = "";
            int iSize = iMsg.getDownloadSize();
            // The download size is treated as a count of KB: below 1024 it is shown as a whole
            // number of KB, so 700 becomes "700" followed by the IDS_KB text.
            if (iSize < 1024)
            {
                // KB size
                Integer iSizeKB = new Integer(iSize);
                sSize = iSizeKB.toString()+" "+Strings.getUIString("IDS_KB");
            }
            else
            {
                // MB size with one decimal digit
                Integer iSizeMB = new Integer(iSize / 1024);
                // One decimal place is found by integer arithmetic without rounding; for 2560, the
                // whole part is 2, and the remainder 512 times 10 divided by 1024 gives 5, so the
                // text reads "2.5" followed by the IDS_MB text. For 1100, the remainder 76 gives
                // 760/1024 = 0, so "1.0".
                Integer iTenthsMB = new Integer((iSize - (iSizeMB.intValue()*1024)) * 10 / 1024);
                sSize = iSizeMB.toString()+"."+iTenthsMB.toString()+" "+Strings.getUIString("IDS_MB");
            }

            String sTime = "";
            // The time estimate is one minute per whole 1024 units, rounded down, with anything
            // smaller shown as less than one minute; for 2560 this gives "2" minutes.
            if (iSize < 1024)
            {
                // mins
                sTime = " < 1 "+Strings.getUIString("IDS_MINUTE");
            }
            else
            {
                // one minute per MB
                Integer iMinutes = new Integer(iSize / 1024);
                sTime = iMinutes.toString()+" "+Strings.getUIString("IDS_MINUTE");
            }

            // Each call fills the %s of the size and time texts afresh and shows both labels.
            String sSizeStatus = Util.replaceAll(Strings.getUIString("IDS_PLAYUPDATE_SIZE"),"%s",sSize);
            m_downloadsize.setText(sSizeStatus);
            String sTimeStatus = Util.replaceAll(Strings.getUIString("IDS_PLAYUPDATE_TIME"),"%s",sTime);
            m_timeremaining.setText(sTimeStatus);
            m_downloadsize.setVisible(true);
            m_timeremaining.setVisible(true);
        }
    }

    /**
        DisplayText - Just display some text

            @param   String to display
            @param   allow back button (T/F)
            @param   allow next button (T/F)
            @param   allow cancel button (T/F)
            @param   Message style
            @return	 void
    **/
    public void DisplayText(String text, boolean bAllowBack, boolean bAllowNext, boolean bAllowCancel, int nMessageStyle )
    {
        //remove auth panel if there
        getContentPane().remove (m_authPanel);
        //add regular panel back
        getContentPane().add(m_infopanel, null);

        // Only the subheading is reset here; the bold header text set by DisplayAuthentication is
        // not restored.
        m_headermsg.setText(Strings.getUIString("IDS_MSG_AVLBLE_TITLE"));
        // enable and disable buttons.
        m_next.setEnabled(bAllowNext);
        m_back.setEnabled(bAllowBack);
        m_cancel.setEnabled(bAllowCancel);

        // Only for these two style values is the body label's character limit lowered to 32; other
        // styles keep whatever limit the label had before, including a 32 set by an earlier call.
        if (nMessageStyle == 1028 || nMessageStyle == 2052)
            m_contentlabel.setMaxChars(32);

        m_contentlabel.setText( text, false );
        m_contentlabel.setVisible(true);
        // Hides the status, size and time lines so that only the body text remains, whatever a
        // prior DisplayUpdate had shown.
        m_status.setVisible(false);
        m_downloadsize.setVisible(false);
        m_timeremaining.setVisible(false);
    }

    /**
        setButtonText - Change the value of a button.

            @param   Button ID to change
            @param   String to display
            @return	 void
    **/
    public void setButtonText(int iButtonID, String text ) {
        // Every ampersand is stripped before display, so a localized string such as "&Next"
        // appears as "Next".
        text = Util.replaceAll( text, "&", "" );

        // An ID other than WIZ_NEXT, WIZ_BACK or WIZ_CANCEL matches no case and leaves all buttons
        // unchanged.
        switch ( iButtonID )
        {
            case WIZ_NEXT:
                m_next.setText( text );
                break;
            case WIZ_BACK:
                m_back.setText( text );
                break;
            case WIZ_CANCEL:
                m_cancel.setText( text );
                break;
        }
    }

    public void jbInit() throws Exception {
        Dimension dsScreenSize = Toolkit.getDefaultToolkit().getScreenSize();
        String sLocale = Strings.getFont();
        // Centres the 600 by 400 window on the screen; on a 1920 by 1080 screen its top-left
        // corner lands at 660, 340.
        setBounds(dsScreenSize.width/2-300, dsScreenSize.height/2-200, 600, 400);

        // layout
        contentPane.setLayout(null);
        setContentPane(contentPane);
        this.setFont(new Font("MS Shell Dlg", 0, 12));
        this.setSize(new Dimension(600, 400));
        this.setTitle("InstallShield Wizard");
        this.setResizable(false);
        contentPane.setBackground(Color.white);

        // Next Button
        setButtonText(WIZ_NEXT,Strings.getUIString("IDS_NEXT"));
        m_next.setFont(new java.awt.Font(sLocale, 0, 12));
        m_next.setOpaque(true);
        // The buttons share row y 330 and are 80 wide: Back at x 319, Next at 409, Cancel at 501,
        // each leaving a gap of about 10 pixels.
        m_next.setBounds(new Rectangle(409, 330, 80, 25));
        m_next.setMargin(new Insets(0, 0, 0, 0));
        m_next.setEnabled(true);
        m_next.addActionListener(this);
        getContentPane().add(m_next, null);

        // Back
        setButtonText(WIZ_BACK,Strings.getUIString("IDS_BACK"));
        m_back.setFont(new java.awt.Font(sLocale, 0, 12));
        m_back.setOpaque(true);
        m_back.setBounds(new Rectangle(319, 330, 80, 25));
        m_back.setMargin(new Insets(0, 0, 0, 0));
        // Back starts disabled; each Display method then sets the buttons for its own page.
        m_back.setEnabled(false);
        m_back.addActionListener(this);
        getContentPane().add(m_back, null);

        // Cancel
        setButtonText(WIZ_CANCEL, Strings.getUIString("IDS_CANCEL"));
        m_cancel.setFont(new java.awt.Font(sLocale, 0, 12));
        m_cancel.setOpaque(true);
        m_cancel.setBounds(new Rectangle(501, 330, 80, 25));
        m_cancel.setMargin(new Insets(0, 0, 0, 0));
        m_cancel.addActionListener(this);
        getContentPane().add(m_cancel, null);

        // ---------------------------------------------------------------------
        // Information panel
        // ---------------------------------------------------------------------
        m_infopanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "", TitledBorder.LEFT, TitledBorder.TOP,
                new Font("MS Shell Dlg",0,12)));
        m_infopanel.setFont(new java.awt.Font(sLocale, 0, 12));
        m_infopanel.setLayout(null);
        // The information panel sits at y 86, just under the header pane, which spans y 11 to 97;
        // the authentication panel is later placed at y 76 in the same slot.
        m_infopanel.setBounds(new Rectangle(10, 86, 575, 240));
        m_infopanel.setBackground(Color.white);
        getContentPane().add(m_infopanel, null);

        // ---------------------------------------------------------------------
        // Header label
        // ---------------------------------------------------------------------
        headerPane.setFont(new java.awt.Font(sLocale, 0, 12));
        headerPane.setLayout(null);
        headerPane.setBounds(new Rectangle(10, 11, 575, 86));
        getContentPane().add(headerPane, null);
        headerPane.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "", TitledBorder.LEFT, TitledBorder.TOP,
                new Font("Arial",0,12)));

        // Aqua support - Logo
        m_aquaimage.setBackground(Color.white);
        m_aquaimage.setOpaque(false);
        m_aquaimage.setBounds(new Rectangle(394, 1, 180, 75));
        m_aquaimage.setBackground(Color.white);
        headerPane.setBackground(Color.white);
        headerPane.add(m_aquaimage, null);

        // add the header
        m_header.setText(Strings.getUIString("IDS_MSG_TITLE_DIALOG"));
        m_header.setFont(new java.awt.Font(sLocale, Font.BOLD, 12));
        m_header.setBounds(new Rectangle(5,5, 276, 20));
        m_header.setOpaque(true);
        m_header.setBackground(Color.white);
        m_header.setForeground(Color.black);
        headerPane.add(m_header, null);

        // Branding label
        m_branding.setText("InstallShield");
        m_branding.setFont(new java.awt.Font("Arial", Font.BOLD, 12));
        m_branding.setBounds(new Rectangle(10,226, 270, 12));
        m_branding.setOpaque(true);
        m_branding.setBackground(Color.white);
        m_branding.setForeground(Color.black);
        m_infopanel.add(m_branding, null);

        m_headermsg.setText(Strings.getUIString("IDS_MSG_AVLBLE_TITLE"));
        m_headermsg.setFont(new java.awt.Font(sLocale, 0, 12));
        m_headermsg.setBounds(new Rectangle(28, 26, 500, 16));
        m_headermsg.setBackground(Color.white);
        m_headermsg.setForeground(Color.black);
        headerPane.add(m_headermsg, null);

        // The body first shows the searching text until a Display method replaces it.
        m_contentlabel.setText(Strings.getUIString("IDS_MSG_SEARCHING"),false);
        m_contentlabel.setFont(new java.awt.Font(sLocale, 0, 12));
        m_contentlabel.setBounds(new Rectangle(28, 15, 440, 164));
        m_contentlabel.setBackground(Color.white);
        m_contentlabel.setForeground(Color.black);
        m_infopanel.add(m_contentlabel, null);

        // Status message
        m_status.setText(Strings.getUIString("IDS_PLAYUPDATE_MSG"));
        m_status.setFont(new java.awt.Font(sLocale, 0, 12));
        m_status.setBounds(new Rectangle(28, 140, 440, 16));
        m_status.setBackground(Color.white);
        m_status.setForeground(Color.black);
        m_infopanel.add(m_status, null);

        // Size information
        m_downloadsize.setText(Strings.getUIString("IDS_PLAYUPDATE_SIZE"));
        m_downloadsize.setFont(new java.awt.Font(sLocale, 0, 12));
        m_downloadsize.setBounds(new Rectangle(28, 64, 440, 16));
        m_downloadsize.setBackground(Color.white);
        m_downloadsize.setForeground(Color.black);
        m_infopanel.add(m_downloadsize, null);
        m_timeremaining.setText(Strings.getUIString("IDS_PLAYUPDATE_TIME"));
        m_timeremaining.setFont(new java.awt.Font(sLocale, 0, 12));
        m_timeremaining.setBounds(new Rectangle(28, 84, 440, 16));
        m_timeremaining.setBackground(Color.white);
        m_timeremaining.setForeground(Color.black);
        m_infopanel.add(m_timeremaining, null);

        // Pressing Enter activates Next, which runs actionPerformed like a click.
        getRootPane().setDefaultButton( m_next );
    }

    /**
        DisplayAuthentication - This function displays the authentication panel
            @param	IMessage message parameters
            @return	void
    **/
    public void DisplayAuthentication(IMessage iMsg) {
        // Builds the authentication page; the message must implement IMessage4, and each row of
        // its parameters needs at least three columns, with column 1 as the label and column 2 as
        // the field type.
        String sLocale = Strings.getFont();

        IMessage4 iMsg4 =(IMessage4) iMsg;

        // Change the title
        m_header.setText(Strings.getUIString("IDS_AUTH_HEADER_TITLE"));
        m_headermsg.setText("");

        // Auth Panel
        m_authPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "", TitledBorder.LEFT, TitledBorder.TOP,
                new Font("MS Shell Dlg",0,12)));
        m_authPanel.setFont(new java.awt.Font(sLocale, 0, 12));
        m_authPanel.setLayout(null);
        m_authPanel.setBounds(new Rectangle(10, 76, 575, 240));
        m_authPanel.setBackground(Color.white);

        // The information panel is taken out so that the authentication panel, placed in the same
        // area, is the only one shown; DisplayText reverses this swap.
        getContentPane().remove (m_infopanel);
        getContentPane().add(m_authPanel, null);
        // add to the authentication panel.
        m_authText.setText(iMsg4.getAuthenticateMessage());
        m_authText.setFont(new java.awt.Font(sLocale, 0, 12));
        m_authText.setBounds(new Rectangle(28, 30, 500, 20));
        m_authText.setBackground(Color.white);
        m_authText.setForeground(Color.black);
        m_authText.setVisible(true);
        m_authPanel.add(m_authText, null);

        // Translate the message pairs into GUI objects.
        m_sa = iMsg4.GetAuthenticationParameters();
        JLabel j1		= m_auth1;
        JLabel j2		= m_auth2;
        JLabel j3		= m_auth3;
        JLabel j4		= m_auth4;
        JLabel j5		= m_auth5;
        JLabel j6		= m_auth6;
        JLabel j7		= m_auth7;

        TextField t1	= m_authValue1;
        TextField t2	= m_authValue2;
        TextField t3	= m_authValue3;
        TextField t4	= m_authValue4;
        TextField t5	= m_authValue5;
        TextField t6	= m_authValue6;
        TextField t7	= m_authValue7;

        // Assign the message elements to the appropriate screen objects.
        for (int index = 0; index < m_sa.length; index++)
        {
            JLabel	j;
            TextField t;

            // Assign the appropriate on-screen text fields and labels
            if (index == 0)
            {
                j = j1;
                t = t1;
            }
            else if (index == 1)
            {
                j = j2;
                t = t2;
            }
            else if (index == 2)
            {
                j = j3;
                t = t3;
            }
            else if (index == 3)
            {
                j = j4;
                t = t4;
            }
            else if (index == 4)
            {
                j = j5;
                t = t5;
            }
            else if (index == 5)
            {
                j = j6;
                t = t6;
            }
            else if (index == 6)
            {
                j = j7;
                t = t7;
            }
            else
            {
                // Only seven fields are available
                throw new ArrayIndexOutOfBoundsException(index);
            }

            // Set up the label.
            j.setText(m_sa[index][1]);		// use the localized text
            j.setFont(new java.awt.Font(sLocale, 0, 12));
            // Rows are spaced 23 pixels apart starting below the prompt at y 30: row 0 sits at y
            // 53 and row 6 at y 191, just above the description pane at y 195.
            j.setBounds(new Rectangle(28, 30 + (index+1) * 23, 200, 16));
            j.setBackground(Color.white);
            j.setForeground(Color.black);
            j.setVisible(true);

            // Add it to the dialog
            m_authPanel.add(j, null);

            // Set up the text field.
            t.setText("");
            t.setFont(new java.awt.Font(sLocale, 0, 12));
            t.setBounds(new Rectangle(140 , 30+ (index+1) * 23, 200, 18));
            t.setBackground(Color.white);
            t.setForeground(Color.black);

            // If it's a password
            if (m_sa[index][2].equalsIgnoreCase("password"))
                t.setEchoChar('*');
            // Set it visible
            t.setVisible(true);

            // Add it to the dialog
            m_authPanel.add(t, null);
        }


        // add the description
        JTextPane pane = new JTextPane();
        pane.setBackground(m_headermsg.getBackground());
        pane.setText(Strings.getUIString("IDS_AUTH_HEADER_MSG"));
        pane.setFont(new java.awt.Font(sLocale, 0, 12));
        pane.setBounds(new Rectangle(28, 195, 500, 34));
        pane.setBackground(Color.white);
        pane.setForeground(Color.black);
        pane.setVisible(true);
        m_authPanel.add(pane, null);

        // Set the wizard buttons.
        m_next.setEnabled(true);
        m_back.setEnabled(false);
        m_cancel.setEnabled(true);
    }

    /**
        getAuthenticationResults - This function return an array of messages
            @return	string array containing each element requested
    **/
    public String[][] getAuthenticationResults() {
        // If we don't have anything, kick out
        if (m_sa == null) {
            return null;
        }

        // need to get the user input
        TextField t1	= m_authValue1;
        TextField t2	= m_authValue2;
        TextField t3	= m_authValue3;
        TextField t4	= m_authValue4;
        TextField t5	= m_authValue5;
        TextField t6	= m_authValue6;
        TextField t7	= m_authValue7;

        // Walks the rows in the same index to field order as DisplayAuthentication, so row n reads
        // the field that was laid out next to label n.
        for (int index = 0; index < m_sa.length; index++)
        {
            // Get out the user input.
            TextField t;

            // Pick the text field.
            if (index == 0)
            {
                t = t1;
            }
            else if (index == 1)
            {
                t = t2;
            }
            else if (index == 2)
            {
                t = t3;
            }
            else if (index == 3)
            {
                t = t4;
            }
            else if (index == 4)
            {
                t = t5;
            }
            else if (index == 5)
            {
                t = t6;
            }
            else if (index == 6)
            {
                t = t7;
            }
            else
            {
                // Only seven fields are available
                throw new ArrayIndexOutOfBoundsException(index);
            }

            // Get the value
            m_sa[index][1] = t.getText();
        }

        // Return the results.
        return m_sa;
    }

    /**
        setHeader - Set the message header
            @param  String containing the header
            @return void
    **/
    public void setHeader(String szMsg) {
        // Set the on screen message
        m_headermsg.setText(szMsg);
    }

    /**
     * Records which button was pressed and disposes the dialog, which ends the modal wait in the
     * caller; events from any other source only set bClicked.
     */
    public void actionPerformed(ActionEvent event) {
        bClicked=true;
        if (event.getSource() == m_next) {
            m_iWizAction=WIZ_NEXT;
            dispose();
        }
        else if (event.getSource() == m_back) {
            m_iWizAction=WIZ_BACK;
            dispose();
        }
        else if (event.getSource() == m_cancel) {
            m_iWizAction=WIZ_CANCEL;
            dispose();
        }
    }
}
