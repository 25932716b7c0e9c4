package isus.util;

import isus.Strings;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Modal question shown when part of a download is already on disk. After setVisible(true)
 * returns, result holds RESUME, RESTART or CANCEL, and hideCheck tells whether the user asked not
 * to be asked again.
 */
public class ResumeDownloadDialog extends JDialog implements ActionListener
{
    public static final int RESUME  = 1;
    private static final int RESTART = 2;
    public static final int CANCEL  = 3;

    /** Closing the window counts as cancel. */
    public int result = CANCEL;

    public JCheckBox hideCheck = new JCheckBox("Don't ask again");

    JButton m_resume  = new JButton("Resume");
    JButton m_restart = new JButton("Start again");
    JButton m_cancel  = new JButton(Strings.getUIString("IDS_CANCEL"));

    public ResumeDownloadDialog()
    {
        // With a null owner and modal set to true, setVisible(true) blocks until dispose().
        super((Frame)null, "Resume download", true);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);

        JPanel text = new JPanel(new BorderLayout(0, 10));
        text.setBorder(BorderFactory.createEmptyBorder(15, 15, 5, 15));
        text.add(new JLabel("Part of this file has already been downloaded."), BorderLayout.NORTH);
        text.add(new JLabel("Resume the download, or start it again from the beginning?"), BorderLayout.CENTER);
        text.add(hideCheck, BorderLayout.SOUTH);
        getContentPane().add(text, BorderLayout.CENTER);

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(m_resume);
        buttons.add(m_restart);
        buttons.add(m_cancel);
        m_resume.addActionListener(this);
        m_restart.addActionListener(this);
        m_cancel.addActionListener(this);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        getRootPane().setDefaultButton(m_resume);

        pack();
        setLocationRelativeTo(null);
    }

    public void actionPerformed(ActionEvent event)
    {
        if (event.getSource() == m_resume)
            result = RESUME;
        else if (event.getSource() == m_restart)
            result = RESTART;
        else
            result = CANCEL;
        // result has to be set before dispose() ends the modal wait in the caller.
        dispose();
    }
}
