/*
 * Reads the stored preferences into Swing fields, shows them in a modal dialog and writes every
 * field back only if OK closed it. The dialog's button listener is this object: actionPerformed
 * records which button fired and disposes the dialog, which ends the blocking setVisible call in
 * AskUserPreferences. Because m_saved is reset before the dialog opens and only a button event
 * changes it, closing the window leaves it false.
 */
package isus;

import isus.shared.UpdateServiceProperties;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;

/**
 * Modal dialog for a product's update preferences: the check interval in days (ScheduleInterval)
 * and the proxy settings ProxyInfo reads (UseProxy and ProxyAuthentication as "1"/"0",
 * ProxyServer, ProxyPort, ProxyUserName, ProxyPassword). OK stores every value in the product
 * properties; Cancel or closing the window stores nothing.
 */
public class USPreferencesDialog implements ActionListener
{
    private JDialog m_dialog;
    private JButton m_ok;
    /**
     * Reset to false before each display, so a dialog closed by its window frame counts as
     * cancelled.
     */
    private boolean m_saved;

    /** Returns true when the user pressed OK and the values were stored. */
    public boolean AskUserPreferences(Frame parent, UpdateServiceProperties props)
    {
        int days;
        try
        {
            // Clamps to the spinner's range 0..9999 so the model accepts the value: "12000" gives
            // 9999 and "-3" gives 0.
            days = Math.max(0, Math.min(9999, Integer.parseInt(props.getProperty("ScheduleInterval").trim())));
        }
        catch (NumberFormatException e)
        {
            // An empty or unreadable interval counts as 0, as in AgentEx.HasIntervalElapsed.
            days = 0;
        }
        // Step 1 from 0 to 9999; on OK the spinner value is an Integer, which is stored as its
        // decimal text.
        JSpinner interval = new JSpinner(new SpinnerNumberModel(days, 0, 9999, 1));
        JCheckBox useProxy = new JCheckBox("Use a proxy server", isOn(props, "UseProxy"));
        JTextField server = new JTextField(props.getProperty("ProxyServer"), 20);
        JTextField port = new JTextField(props.getProperty("ProxyPort"), 6);
        JCheckBox auth = new JCheckBox("The proxy server needs a user name and password",
                isOn(props, "ProxyAuthentication"));
        JTextField user = new JTextField(props.getProperty("ProxyUserName"), 20);
        JPasswordField password = new JPasswordField(props.getProperty("ProxyPassword"), 20);

        JPanel form = new JPanel(new GridBagLayout());
        form.setBorder(BorderFactory.createEmptyBorder(10, 10, 0, 10));
        addRow(form, 0, "Check for updates every (days):", interval);
        // With no label, addRow spreads the check box across both columns of its row.
        addRow(form, 1, null, useProxy);
        addRow(form, 2, "Proxy server:", server);
        addRow(form, 3, "Proxy port:", port);
        addRow(form, 4, null, auth);
        addRow(form, 5, "User name:", user);
        addRow(form, 6, "Password:", password);

        m_ok = new JButton("OK");
        JButton cancel = new JButton(Strings.getUIString("IDS_CANCEL"));
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(m_ok);
        buttons.add(cancel);
        m_ok.addActionListener(this);
        cancel.addActionListener(this);

        m_saved = false;
        m_dialog = new JDialog(parent, "Update Preferences", true);
        m_dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        m_dialog.getContentPane().add(form, BorderLayout.CENTER);
        m_dialog.getContentPane().add(buttons, BorderLayout.SOUTH);
        // Pressing Enter in a field fires OK, so the values are stored.
        m_dialog.getRootPane().setDefaultButton(m_ok);
        m_dialog.pack();
        m_dialog.setLocationRelativeTo(parent);
        m_dialog.setVisible(true);   // blocks until OK, Cancel or close

        if (m_saved)
        {
            // Texts are trimmed before they are stored, but the password keeps any leading or
            // trailing spaces the user typed.
            props.setProperty("ScheduleInterval", interval.getValue().toString());
            props.setProperty("UseProxy", useProxy.isSelected() ? "1" : "0");
            props.setProperty("ProxyServer", server.getText().trim());
            props.setProperty("ProxyPort", port.getText().trim());
            props.setProperty("ProxyAuthentication", auth.isSelected() ? "1" : "0");
            props.setProperty("ProxyUserName", user.getText().trim());
            props.setProperty("ProxyPassword", new String(password.getPassword()));
        }
        return m_saved;
    }

    public void actionPerformed(ActionEvent e)
    {
        // Any source other than OK, here only Cancel, counts as not saved.
        m_saved = (e.getSource() == m_ok);
        m_dialog.dispose();
    }

    private static boolean isOn(UpdateServiceProperties props, String key)
    {
        // ProxyInfo treats a value starting with "1" as switched on.
        return props.getProperty(key).trim().startsWith("1");
    }

    private static void addRow(JPanel form, int row, String label, JComponent field)
    {
        GridBagConstraints gc = new GridBagConstraints();
        gc.gridy = row;
        gc.insets = new Insets(3, 3, 3, 3);
        gc.anchor = GridBagConstraints.WEST;
        if (label != null)
            form.add(new JLabel(label), gc);
        // gridx stays RELATIVE, so a labelled field lands in the cell after its label; an
        // unlabelled one starts at column 0 and spans both columns.
        gc.gridwidth = (label == null) ? 2 : 1;
        // Only text fields, the password field among them as a subclass, stretch to the cell
        // width; the spinner and check boxes keep their preferred size.
        gc.fill = (field instanceof JTextField) ? GridBagConstraints.HORIZONTAL : GridBagConstraints.NONE;
        form.add(field, gc);
    }
}
