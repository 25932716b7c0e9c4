package isus.util;

import isus.Strings;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.UIManager;

/**
 * Modal message box. Type 1 has one button (OK), type 2 has two (OK and Cancel). After show()
 * returns, getResponse() gives 1 for the first button, 2 for the second and 0 when the window was
 * closed.
 */
public class MessageBox implements ActionListener
{
    private final Frame m_owner;
    private final int m_type;
    private String m_title;
    private String m_text = "";
    private String m_button1 = "OK";
    private String m_button2 = Strings.getUIString("IDS_CANCEL");
    private int m_response = 0;
    private JDialog m_dialog;

    public MessageBox(String title, int type)
    {
        this(null, title, "", type);
    }

    public MessageBox(Frame owner, int type)
    {
        this(owner, "", "", type);
    }

    public MessageBox(String title, String text, int type)
    {
        this(null, title, text, type);
    }

    private MessageBox(Frame owner, String title, String text, int type)
    {
        m_owner = owner;
        m_title = title;
        m_type = type;
        setText(text);
    }

    public void setTitle(String title)
    {
        m_title = title;
    }

    public void setText(String text)
    {
        m_text = (text == null) ? "" : text;
    }

    /** Sets the caption of button 1 (OK) or 2 (Cancel); other IDs are ignored. */
    public void setButtonText(String text, int buttonId)
    {
        if (buttonId == 1)
            m_button1 = text;
        else if (buttonId == 2)
            m_button2 = text;
    }

    public int getResponse()
    {
        return m_response;
    }

    public void setVisible(boolean b)
    {
        if (b)
            show();
        else if (m_dialog != null)
            m_dialog.dispose();
    }

    /** Blocks until a button is pressed or the window is closed. */
    public void show()
    {
        m_response = 0;
        m_dialog = new JDialog(m_owner, m_title, true);
        m_dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

        MultiLabel label = new MultiLabel(m_text, 70);
        label.setFont(UIManager.getFont("Label.font"));
        label.setBorder(BorderFactory.createEmptyBorder(15, 15, 10, 15));
        m_dialog.getContentPane().add(label, BorderLayout.CENTER);

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.CENTER));
        JButton ok = new JButton(m_button1);
        ok.setActionCommand("1");
        ok.addActionListener(this);
        buttons.add(ok);
        if (m_type == 2)
        {
            JButton cancel = new JButton(m_button2);
            cancel.setActionCommand("2");
            cancel.addActionListener(this);
            buttons.add(cancel);
        }
        m_dialog.getContentPane().add(buttons, BorderLayout.SOUTH);
        m_dialog.getRootPane().setDefaultButton(ok);

        m_dialog.pack();
        m_dialog.setLocationRelativeTo(m_owner);
        m_dialog.setVisible(true);
        m_dialog = null;
    }

    public void actionPerformed(ActionEvent e)
    {
        // The response has to be set before dispose() ends the modal wait in show().
        m_response = "2".equals(e.getActionCommand()) ? 2 : 1;
        m_dialog.dispose();
    }
}
