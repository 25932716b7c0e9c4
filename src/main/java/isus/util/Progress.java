/*
 * Shows a fixed-size Swing window that reports the progress of a single download and lets the user
 * cancel it. Construction lays out the widgets with absolute coordinates and shows the frame at
 * once; the caller then feeds progress through either StepIt overload or setFinish. These update
 * the bar, title, remaining-time and rate labels. Reaching completion sets a shared finished flag
 * and relabels the Cancel button. The Cancel button and the window's close box both go to
 * actionPerformed. That method reads the flag to decide whether to ask for confirmation before
 * notifying the ICancel callback and disposing the frame.
 */
package isus.util;

import isus.ICancel;
import isus.Strings;
import isus.shared.Util;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTextArea;
import javax.swing.border.TitledBorder;

/**
 * Serves as its own ActionListener, registered only on the Cancel button, so actionPerformed never
 * needs to inspect its event.
 */
public class Progress extends JFrame implements ActionListener
{
////////////////////////////////////////////////////////////////////////////
//                                                                     
//                          MEMBER VARIABLES                       
//                                                                    
//////////////////////////////////////////////////////////////////////
    private ICancel m_callback;
    /**
     * False until a StepIt overload sees completion or setFinish gets a non-empty message; while
     * false, cancelling asks the user to confirm first.
     */
    private boolean m_bfinished = false;
    /**
     * Download name shown in the title, including the per-step "N % of name downloaded." text;
     * stays null if a constructor without a name was used.
     */
    private String m_urls;
    /**
     * Wall-clock time in milliseconds of the last remaining-time refresh; zero means none has
     * happened yet, which forces the first refresh.
     */
    private long    m_progressreset = 0;


    /**
     * The event is ignored, which lets the window-closing handler pass null. Before completion,
     * the callback is cancelled and the frame disposed only if the confirmation box returns 1; any
     * other answer leaves the download running and the window open. After completion, the button
     * reads as Finish, but the same Cancel callback is still invoked before disposing.
     */
    public void actionPerformed(ActionEvent e)
    {

        if( m_bfinished == false )
        {
            MessageBox box = new MessageBox( "FLEXnet Connect", Strings.getUIString( "IDS_CANCEL_CONFIRM" ), 2 );
            box.setVisible(true);
            if ( box.getResponse() == 1 )
            {
                m_callback.Cancel();
                dispose();
            }
        }
        else
        {
            m_callback.Cancel();
            dispose();
        }
    }

    /**
     * Hides only the estimated-time caption and its value; the transfer-rate caption and value
     * stay visible.
     */
    public void HideXfrRate()
    {
        m_timeremaining.setVisible( false );
        m_esttimeleft.setVisible( false );
    }

    public void SetProgressMessage(String text)
    {
        m_installing.setText( text );
    }

    /**
     * Widgets are created at field initialisation so jbInit, called from the no-argument
     * constructor, can configure and place them.
     */
    JLabel m_header = new JLabel();
    JTextArea m_installing = new JTextArea();
    JLabel m_transferrate = new JLabel();
    JLabel m_branding = new JLabel();
    MultiLabel m_headermsg = new MultiLabel();
    JLabel m_headertitle = new JLabel();
    JLabel m_timeremaining = new JLabel();
    JLabel m_status = new JLabel();
    JProgressBar m_progress = new JProgressBar();

    /**
     * Loaded from a path relative to the process working directory, not from the classpath.
     */
    ImageIcon m_aqua = new ImageIcon("isus/images/bitmap1.jpg");
    ImageIcon m_isusicon = new ImageIcon("isus/images/isus.jpg");
    JPanel m_infopanel = new JPanel();
    JPanel contentPane = new JPanel();
    JPanel headerPane = new JPanel();
    JButton m_next = new JButton();
    JButton m_back = new JButton();
    JButton m_cancel = new JButton();
    JLabel m_xfrrate = new JLabel();
    JLabel m_esttimeleft = new JLabel();
    JLabel m_aquaimage = new JLabel( m_aqua );

///////////////////////////////////////////////////////////////////////
//
//                             CONSTRUCTORS
//
////////////////////////////////////////////////////////////////////////

    public Progress(ICancel callback)
    {
        // The frame is already built and visible when this returns, so the icon and callback are
        // applied to a showing window.
        this();
        setIconImage(m_isusicon.getImage());
        m_callback = callback;
    }


    public Progress(String name,ICancel callback)
    {
        // Overrides the fixed title set in jbInit with the download name.
        this(callback);
        m_urls = name;
        this.setTitle( m_urls );
    }

    public Progress(String name,String text,ICancel callback)
    {
        // The text goes into the wrapped, read-only area at the top of the info panel.
        this(callback);
        m_urls = name;
        m_installing.setText( text );
        this.setTitle( m_urls );
    }


    //Construct the frame
    public Progress()
    {
        // Closing the window acts as the Cancel button; the window stays until that disposes it.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() 
        {
            public void windowClosing(WindowEvent e) 
            {
                actionPerformed(null);
            }
        });



        try 
        {
            // A layout failure is only printed, and the frame is still made visible, possibly
            // incomplete.
            jbInit();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        setVisible(true);
    }


    /**
     * Expects a percentage from 0 to 100. Exactly 100 switches to the finished state and leaves
     * the title unchanged; any other value rewrites the title with the percentage.
     */
    public void StepIt( int step )
    {
        // The status line is hidden on the first update, so it is visible only before any progress
        // arrives.
        m_status.setVisible(false);
        m_progress.setValue( step );


        if( step == 100)
        {
            String finish =  Strings.getUIString( "IDS_FINISH" );
            finish = Util.replaceAll( finish,"&", "" );
            m_cancel.setText( finish );
            HideXfrRate();
            m_bfinished = true;
        }
        else
        {
            this.setTitle( (new Integer(step)).toString() +   " % of " + m_urls + " downloaded." );

        }

    }

    /**
     * Takes byte counts, a rate, and a remaining time in seconds. It marks completion when current
     * equals total, then updates the bar and title on every call. The remaining-time text is
     * refreshed at most about once per second, and the rate text is refreshed on every call.
     */
    public void StepIt( long current, long total, long rate,
                        long timeM )
    {
        long minutes=0;
        long seconds=0;
        long hours=0;
        long timetogo = 0;
        int index = 0;

        if(total == current)
        {
            String finish =  Strings.getUIString( "IDS_FINISH" );
            finish = Util.replaceAll( finish,"&", "" );
            m_cancel.setText( finish );
            HideXfrRate();
            m_bfinished = true;

        }

        // Truncates toward zero, e.g. current 512 of total 2048 gives 25; at completion the title
        // reads "100 % of name downloaded.".
        int step = (int)(( (double) current / (double) total ) * 100);
        m_status.setVisible(false);
        m_progress.setValue( step );

        this.setTitle( (new Integer(step)).toString() +   " % of " + m_urls + " downloaded." );

        //update time remaining.

        if (m_progressreset == 0  || ((System.currentTimeMillis() - m_progressreset ) > 1000))
        {
            m_progressreset = System.currentTimeMillis();
            long time  = timeM;

            // Splits the seconds into hours, minutes and seconds. For example, 3725 gives hours 1,
            // remainder 125, minutes 2, seconds 5. For 3630 the remainder is 30, so minutes stays
            // 0.
            if( time >= (60*60) )
            {
                hours =  (time / (60*60));
                timetogo = time % (60*60);
                if( timetogo >= 60 )
                {
                    minutes = timetogo/60;
                    timetogo = timetogo%60;
                }
            }
            else if ( time >= 60 )
            {
                minutes = time/60;
                timetogo = time%60;
            }
            else
                timetogo = time;

            // From here on, time holds only the leftover seconds, while timeM keeps the original
            // total for the final check.
            time=timetogo;
            String timeRemain= new String("");
            if(hours != 0)
            {
                timeRemain +=  (new Long(hours)).toString();
                timeRemain += " " + Strings.getUIString( "IDS_HOUR" ) + " ";
            }

            if(minutes != 0)
            {
                timeRemain +=  (new Long(minutes)).toString();
                timeRemain += " " + Strings.getUIString( "IDS_MINUTE" ) + " ";
            }

            // Zero leftover seconds are omitted unless nothing else was written. In that case " 1
            // second" is used, so a whole 3600 shows just the hour part.
            if(time != 0)
            {
                timeRemain +=  (new Long(time)).toString();
                timeRemain += " " + Strings.getUIString( "IDS_SECOND" ) + " ";
            }
            else if ( timeRemain.length() == 0 )
                timeRemain = " 1 " + Strings.getUIString( "IDS_SECOND" );

            // A zero or negative estimate leaves the previous text in place, so the " 1 second"
            // fallback for zero is never shown.
            if( timeM > 0 )
                m_timeremaining.setText( timeRemain );
        }

        //update transfer rate.
        String xfrrate = new String("");
        // A rate of -1 means no rate is known; the label is then cleared to an empty string.
        if( rate != -1 )
        {

            // Above 1048576 the rate is shown in whole megabytes, truncated, e.g. 2621440 gives 2.
            // Above 1024 it is shown in whole kilobytes, e.g. 5000 gives 4. Anything up to 1024
            // reads "< 1 KB" plus the per-second suffix.
            if( rate > (1024 * 1024))
            {
                double f = rate / (1024.0 * 1024.0);
                xfrrate =  (new Long( (long)f)).toString();
                xfrrate += " " + Strings.getUIString( "IDS_MB" );
                xfrrate += Strings.getUIString( "IDS_PERSECOND" );
            }
            else
            {
                if( rate > 1024 )
                {
                    rate /= 1024;
                    xfrrate =  (new Long(rate)).toString();
                    xfrrate += " " + Strings.getUIString( "IDS_KB" );
                    xfrrate += Strings.getUIString( "IDS_PERSECOND" );
                }
                else
                {
                    xfrrate = "< 1 " + Strings.getUIString( "IDS_KB" );
                    xfrrate += Strings.getUIString( "IDS_PERSECOND" );
                }
            }
        }
        m_transferrate.setText( xfrrate );
    }



    // Component initialization
    public void jbInit() throws Exception
    {

        // Centers the 600 by 400 frame on the primary screen size.
        Dimension dsScreenSize = Toolkit.getDefaultToolkit().getScreenSize();
        int nX = (dsScreenSize.width / 2) - (600/2);
        int nY = (dsScreenSize.height / 2) - (400/2);
        this.setBounds(nX, nY, 600, 400);
        // A null layout means every child must be given explicit bounds, as done below; moving one
        // widget means adjusting its rectangle by hand.
        contentPane.setLayout(null );
        setContentPane( contentPane );
        this.setFont(new Font("MS Shell Dlg", 0, 12));
        this.setSize(new Dimension(600, 400));
        this.setTitle("Software Manager");
        this.setResizable(false);
        contentPane.setBackground(Color.white);

        String strNext = Strings.getUIString( "IDS_NEXT" );
        // Ampersands are stripped from the localized label before it is shown on the button.
        strNext = Util.replaceAll( strNext,"&", "" );

        //get the font for the Buttons
        String strFont = Strings.getFont();
        m_next.setText( strNext );
        m_next.setFont(new Font( strFont, 0, 12));
        m_next.setOpaque(true);
        m_next.setBounds(new Rectangle(409, 330, 80, 25));
        m_next.setMargin(new Insets(0, 0, 0, 0));
        // Next and Back stay disabled for the whole life of this window.
        m_next.setEnabled(false);
        this.getContentPane().add(m_next, null);

        String strBack = Strings.getUIString( "IDS_BACK" );
        strBack = Util.replaceAll( strBack,"&", "" );
        m_back.setText( strBack );
        m_back.setFont(new Font(strFont, 0, 12));
        m_back.setOpaque(true);
        m_back.setBounds(new Rectangle(319, 330, 80, 25));
        m_back.setMargin(new Insets(0, 0, 0, 0));
        m_back.setEnabled(false);
        this.getContentPane().add(m_back, null);

        m_cancel.setText( Strings.getUIString( "IDS_CANCEL" ) );
        m_cancel.setFont(new Font(strFont, 0, 12));
        m_cancel.setOpaque(true);
        m_cancel.setBounds(new Rectangle(501, 330, 80, 25));
        m_cancel.setMargin(new Insets(0, 0, 0, 0));
        // Only the Cancel button is wired to this frame's actionPerformed.
        m_cancel.addActionListener(this);
        this.getContentPane().add(m_cancel, null);

        m_infopanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "", TitledBorder.LEFT, TitledBorder.TOP,new Font("MS Shell Dlg", 0, 12)));
        m_infopanel.setFont(new Font(strFont, 0, 12));
        m_infopanel.setLayout(null);
        m_infopanel.setBounds(new Rectangle(10, 86, 575, 240));
        m_infopanel.setBackground(Color.white);
        this.getContentPane().add(m_infopanel, null);


        headerPane.setFont(new Font(strFont, 0, 12));
        headerPane.setLayout( null );
        // Its height of 86 reaches down to y 97, overlapping the info panel that begins at y 86.
        headerPane.setBounds(new Rectangle(10,11, 575,86));
        this.getContentPane().add( headerPane,null );
        headerPane.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(),"",TitledBorder.LEFT, TitledBorder.TOP,new Font(strFont, 0, 12)));


        m_aquaimage.setBackground(Color.white);
        m_aquaimage.setOpaque(false);
        m_aquaimage.setBounds(new Rectangle(394, 1, 180, 75));
        m_aquaimage.setBackground(Color.white);
        headerPane.setBackground(Color.white);

        headerPane.add(  m_aquaimage, null );


        //get the header title.
        m_header.setText( Strings.getUIString(  "IDS_HEADER_TITLE_DOWNLOADONLY" ));
        m_header.setFont(new Font(strFont, 1, 12));
        m_header.setBounds(new Rectangle(5,5,276, 20));
        m_header.setOpaque(true);
        m_header.setBackground(Color.white);
        m_header.setForeground( Color.black );

        headerPane.add(  m_header, null );

        m_branding.setText( "Example Vendor" );
        m_branding.setFont(new Font(strFont, 1, 12));
        m_branding.setBounds(new Rectangle(10,226,270,12));
        m_branding.setOpaque(true);
        m_branding.setBackground(Color.white);
        m_branding.setForeground( Color.black );
        m_infopanel.add( m_branding,null );

        // Limits each line of the header message to 65 characters.
        m_headermsg.setMaxChars( 65 );
        m_headermsg.setText(  Strings.getUIString( "IDS_HEADER_MSG_DOWNLOADONLY" ), false);
        m_headermsg.setFont( new Font(strFont, 0,  12));
        m_headermsg.setBounds( new Rectangle( 28,26,440, 32));
        m_headermsg.setBackground(Color.white);
        m_headermsg.setForeground( Color.black );

        headerPane.add(  m_headermsg, null );

        m_installing.setLineWrap(true);
        m_installing.setWrapStyleWord(true);
        m_installing.setRows( 4 );
        m_installing.setText("");
        m_installing.setEditable(false);
        m_installing.setFont(new Font(strFont, 0, 12));
        m_installing.setBounds(new Rectangle(28,5,500,60));
        m_installing.setBackground(Color.white);
        m_installing.setForeground( Color.black );
        m_infopanel.add(  m_installing, null );

        m_status.setText(Strings.getUIString(  "IDS_DOWNLOADING_SINGLEFILE" ) );
        m_status.setFont(new Font(strFont, 0, 12));
        m_status.setBounds(new Rectangle(28,64,500,16));
        m_status.setBackground(Color.white);
        m_status.setForeground( Color.black );
        m_infopanel.add( m_status,null );

        // The 0 to 100 range matches the percentages passed to setValue by both StepIt overloads
        // and setFinish.
        m_progress.setMinimum(0);
        m_progress.setMaximum(100);
        m_progress.setBounds(28, 85, 530,20 );
        m_infopanel.add( m_progress );

        m_esttimeleft.setText(  Strings.getUIString(  "IDS_ESTIMATED_TIME" ) );
        m_esttimeleft.setFont( new Font(strFont, 0, 12));
        m_esttimeleft.setOpaque(true);
        m_esttimeleft.setHorizontalAlignment(JLabel.LEFT);
        m_esttimeleft.setBounds(new Rectangle(28,120,200,16));
        m_esttimeleft.setBackground(Color.white);
        m_esttimeleft.setForeground( Color.black );

        m_infopanel.add( m_esttimeleft, null );

        m_timeremaining.setText(  "" );
        m_timeremaining.setFont(new Font(strFont, 0, 12));
        m_timeremaining.setBounds(new Rectangle(238,120,160,16));
        m_timeremaining.setBackground(Color.white);
        m_timeremaining.setForeground( Color.black );
        m_infopanel.add( m_timeremaining, null );

        m_xfrrate.setText(  Strings.getUIString(  "IDS_TRANSFER_RATE" ) );
        m_xfrrate.setFont(new Font(strFont, 0, 12));
        m_xfrrate.setOpaque(true);
        m_xfrrate.setHorizontalAlignment(JLabel.LEFT);
        m_xfrrate.setBounds(new Rectangle(28,140,200,12));
        m_xfrrate.setBackground(Color.white);
        m_xfrrate.setForeground( Color.black );
        m_infopanel.add( m_xfrrate, null );

        m_transferrate.setText(  "" );
        m_transferrate.setFont(new Font(strFont, 0, 16));
        m_transferrate.setBounds(new Rectangle(238,140,160,16));
        m_transferrate.setFont(new Font(strFont, 0, 12));
        m_infopanel.add( m_transferrate, null );

        // Enter targets the Next button, which was disabled above.
        this.getRootPane().setDefaultButton( m_next );
    }


    /**
     * finish must not be null. The Cancel button is always relabelled to the Finish text. Only a
     * non-empty message fills the bar, replaces the top text and title, and sets the finished
     * flag. An empty string leaves the flag false, so cancelling still asks for confirmation.
     */
    public void setFinish( String finish )
    {
        String strFinish =  Strings.getUIString( "IDS_FINISH" );
        strFinish = Util.replaceAll( strFinish,"&", "" );
        m_cancel.setText( strFinish );
        if (finish.length() != 0 )
        {
            m_status.setVisible(false);
            m_progress.setValue( 100 );
            m_installing.setText( finish  );
            this.setTitle( finish );
            m_bfinished = true;

        }
    }

}
