package isus;

import isus.shared.UpdateServiceProperties;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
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
 * properties; Cancel or closing the window stores nothing. Each component is named after the
 * property it edits.
 */
public class USPreferencesDialog implements ActionListener
{
    private JDialog m_dialog;
    private JButton m_ok;
    private boolean m_saved;
    private JCheckBox m_useProxy;
    private JCheckBox m_auth;
    private JComponent[] m_proxyFields;
    private JComponent[] m_authFields;

    /** Returns true when the user pressed OK and the values were stored. */
    public boolean AskUserPreferences(Frame parent, UpdateServiceProperties props)
    {
        if (GraphicsEnvironment.isHeadless())
        {
            System.err.println("No display: the update preferences cannot be shown.");
            return false;
        }
        int days;
        try
        {
            days = Math.max(0, Math.min(9999, Integer.parseInt(props.getProperty("ScheduleInterval").trim())));
        }
        catch (NumberFormatException e)
        {
            // An empty or unreadable interval counts as 0, as in AgentEx.HasIntervalElapsed.
            days = 0;
        }
        JSpinner interval = named(new JSpinner(new SpinnerNumberModel(days, 0, 9999, 1)), "ScheduleInterval");
        m_useProxy = named(new JCheckBox("Use a proxy server", isOn(props, "UseProxy")), "UseProxy");
        JTextField server = named(new JTextField(props.getProperty("ProxyServer"), 20), "ProxyServer");
        JTextField port = named(new JTextField(props.getProperty("ProxyPort"), 6), "ProxyPort");
        m_auth = named(new JCheckBox("The proxy server needs a user name and password",
                isOn(props, "ProxyAuthentication")), "ProxyAuthentication");
        JTextField user = named(new JTextField(props.getProperty("ProxyUserName"), 20), "ProxyUserName");
        JPasswordField password = named(new JPasswordField(props.getProperty("ProxyPassword"), 20), "ProxyPassword");
        m_proxyFields = new JComponent[] { server, port, m_auth };
        m_authFields = new JComponent[] { user, password };

        JPanel form = new JPanel(new GridBagLayout());
        form.setBorder(BorderFactory.createEmptyBorder(10, 10, 0, 10));
        addRow(form, 0, "Check for updates every (days):", interval);
        addRow(form, 1, null, m_useProxy);
        addRow(form, 2, "Proxy server:", server);
        addRow(form, 3, "Proxy port:", port);
        addRow(form, 4, null, m_auth);
        addRow(form, 5, "User name:", user);
        addRow(form, 6, "Password:", password);

        m_ok = named(new JButton("OK"), "OK");
        JButton cancel = named(new JButton("Cancel"), "Cancel");
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(m_ok);
        buttons.add(cancel);
        m_ok.addActionListener(this);
        cancel.addActionListener(this);
        m_useProxy.addActionListener(this);
        m_auth.addActionListener(this);
        updateEnabled();

        m_saved = false;
        m_dialog = new JDialog(parent, "Update Preferences", true);
        m_dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        m_dialog.getContentPane().add(form, BorderLayout.CENTER);
        m_dialog.getContentPane().add(buttons, BorderLayout.SOUTH);
        m_dialog.getRootPane().setDefaultButton(m_ok);
        m_dialog.pack();
        m_dialog.setLocationRelativeTo(parent);
        m_dialog.setVisible(true);   // blocks until OK, Cancel or close

        if (m_saved)
        {
            props.setProperty("ScheduleInterval", interval.getValue().toString());
            props.setProperty("UseProxy", m_useProxy.isSelected() ? "1" : "0");
            props.setProperty("ProxyServer", server.getText().trim());
            props.setProperty("ProxyPort", port.getText().trim());
            props.setProperty("ProxyAuthentication", m_auth.isSelected() ? "1" : "0");
            props.setProperty("ProxyUserName", user.getText().trim());
            props.setProperty("ProxyPassword", new String(password.getPassword()));
        }
        return m_saved;
    }

    public void actionPerformed(ActionEvent e)
    {
        if (e.getSource() == m_useProxy || e.getSource() == m_auth)
        {
            updateEnabled();
            return;
        }
        m_saved = (e.getSource() == m_ok);
        m_dialog.dispose();
    }

    private void updateEnabled()
    {
        for (int i = 0; i < m_proxyFields.length; i++)
            m_proxyFields[i].setEnabled(m_useProxy.isSelected());
        for (int i = 0; i < m_authFields.length; i++)
            m_authFields[i].setEnabled(m_useProxy.isSelected() && m_auth.isSelected());
    }

    private static boolean isOn(UpdateServiceProperties props, String key)
    {
        // ProxyInfo treats a value starting with "1" as switched on.
        return props.getProperty(key).trim().startsWith("1");
    }

    private static <T extends JComponent> T named(T c, String name)
    {
        c.setName(name);
        return c;
    }

    private static void addRow(JPanel form, int row, String label, JComponent field)
    {
        GridBagConstraints gc = new GridBagConstraints();
        gc.gridy = row;
        gc.insets = new Insets(3, 3, 3, 3);
        gc.anchor = GridBagConstraints.WEST;
        if (label != null)
            form.add(new JLabel(label), gc);
        gc.gridwidth = (label == null) ? 2 : 1;
        gc.fill = (field instanceof JTextField) ? GridBagConstraints.HORIZONTAL : GridBagConstraints.NONE;
        form.add(field, gc);
    }
}
