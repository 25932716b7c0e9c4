/*
 * Wraps one AgentEx and forwards the update-service calls to it, tracing some of them. A static
 * initializer works out the running Java version by loading classes that first appeared in
 * successive releases, and CheckVersion uses that result to decide whether registration may run.
 * main turns command-line arguments into a product id, a mode and settings for that mode. It then
 * does one of four things: registers the product, writes config properties, sets a shutdown system
 * property, or fetches notifications and runs the first update it finds.
 */
package isus;

import isus.shared.Tracer;
import isus.util.MessageBox;

import java.util.Stack;

/**
 * USAgent is an implementation of {@link isus.IUSAgent} that wraps 
 * {@link isus.AgentEx}.
 */
public class USAgent implements IUSAgent {
	/**
	 * Every instance method passes its work to this one agent, but main's -cfg mode builds its own
	 * separate AgentEx.
	 */
	private AgentEx m_agent = new AgentEx();

	/**
	 * Written only by the static initializer and holds one of the version constants below.
	 */
	private static String m_javaVersion;

	// JDK 1.1 Check
	static final String JAVA_1_0 = "1.0";
	static final String JAVA_1_1 = "1.1";
	static final String JAVA_1_2 = "1.2";
	static final String JAVA_1_3 = "1.3";
	static final String JAVA_1_4 = "1.4";

	static final String SHUT_DOWN = "SHUT_DOWN";

	static {
		// Each Class.forName throws if the class is missing, which jumps to the catch and keeps
		// the last version whose class did load. For example, a runtime without StrictMath leaves
		// "1.2", and a runtime with all four classes gives "1.4".
		try {
			m_javaVersion = JAVA_1_0;
			Class.forName("java.lang.Void");
			m_javaVersion = JAVA_1_1;

			Class.forName("java.lang.ThreadLocal");
			m_javaVersion = JAVA_1_2;

			Class.forName("java.lang.StrictMath");
			m_javaVersion = JAVA_1_3;

			Class.forName("java.lang.CharSequence");
			m_javaVersion = JAVA_1_4;
		} catch (Throwable t) {
			// do nothing
		}
	}

	/**
	 * A null argument throws NullPointerException from toUpperCase. A 32-character id without a
	 * leading brace is split into 8-4-4-4-12 groups with hyphens and wrapped in braces, so
	 * "0123456789abcdef0123456789abcdef" becomes "{01234567-89AB-CDEF-0123-456789ABCDEF}". Any
	 * other input comes back uppercased and otherwise unchanged.
	 */
	static String convert2GUID(String us) {
		String sUS = us.toUpperCase();

		if (us.startsWith("{")) {
			return sUS;
		}

		if (us.length() != 32) {
			return sUS;
		}

		return "{" + sUS.substring(0, 8) + "-" + sUS.substring(8, 12) + "-" + sUS.substring(12, 16) + "-"
				+ sUS.substring(16, 20) + "-" + sUS.substring(20) + "}";
	}

	static String getJavaVersion() {
		return m_javaVersion;
	}

	/**
	 * Returns true only for "1.2", "1.3" and "1.4". For any other value it shows the message box
	 * first when bWarn is set, then returns false; register passes false, so it never shows the
	 * box.
	 */
	boolean CheckVersion(boolean bWarn) {
		if (!m_javaVersion.equals(JAVA_1_2) && !m_javaVersion.equals(JAVA_1_3) && !m_javaVersion.equals(JAVA_1_4)) {
			if (bWarn == true) {
				MessageBox mb = new MessageBox("FLEXnet Connect", 1);
				mb.setText("Currently this feature is available only when the product is run using \n"
						+ "Java 1.4 and above.");
				mb.show();
			}

			return false;
		}

		return true;
	}

	public INotificationCollection getNotificationCollection(String proguid) throws UpdateServiceException {
		return m_agent.GetNotificationCollection(proguid);
	}

	public boolean showNotifications(String proguid, int flags) throws UpdateServiceException {
		return m_agent.AppUpdate(proguid, flags);
	}

	/**
	 * Returns whether the agent is connected to the notification server.
	 * 
	 * @param proguid
	 *            The product GUID to be checked.
	 * 
	 * @return Whether the agent is connected to the notification server.
	 */
	public boolean isConnectedToNotificationServer(String proguid) {
		boolean result = m_agent.IsConnected(proguid);

		String resultText = result ? "true" : "false";
		Tracer.trace(this, "IsConnected(" + proguid + ") returned " + resultText);

		return result;
	}

	public void setProductBaseDir(String dir) {
		Tracer.trace(this, "setProductBaseDir(" + dir + ") called");

		m_agent.setProductBaseDir(dir);
	}

	/**
	 * When CheckVersion fails the method does nothing after the trace. The namespace "Default"
	 * chooses Register and any other namespace chooses RegisterEx. An empty serverURL is replaced
	 * by the built-in default host before SetHost is called.
	 */
	public void register(String proguid, String version, String language, String serverURL, String stringNS) {
		Tracer.trace(this, "Register(" + proguid + ", " + version + ", " + language + ", " + serverURL + ") called");

		if (CheckVersion(false)) {
			if (stringNS.compareTo("Default") == 0) {
				m_agent.Register(proguid, version, language);
			} else {
				m_agent.RegisterEx(proguid, version, language, stringNS);
			}

			if (serverURL.compareTo("") == 0) {
				serverURL = "http://updates.vendor.example";
			}

			m_agent.SetHost(proguid, serverURL);
		}
	}

	public void setNotificationServerURL(String proguid, String host) {
		Tracer.trace(this, "SetHost(" + proguid + ", " + host + ") called");

		m_agent.SetHost(proguid, host);
	}

	public boolean hasIntervalElapsed(String proguid) {
		boolean result = m_agent.HasIntervalElapsed(proguid);

		String resultText = result ? "true" : "false";
		Tracer.trace(this, "HasIntervalElapsed(" + proguid + ") returned " + resultText);

		return result;
	}

	private static void syntax() {
		System.out.println("Syntax Error - Acceptable syntax below:");
		System.out.println("agent -p <PRODUCTUID> -[appmenu|appstart]");
		System.out.println("agent -r<PRODUCTUID>,<VERSION>");
		System.out.println("agent -p <PRODUCTUID> -cfg <CONFIGFILE>");
	}

	public String getDatabaseDir() {
		return m_agent.getDatabaseDir();
	}

	/**
	 * Tokens that match no option are skipped without an error. mode starts as "-autoupdate", so a
	 * bare "-p <id>" runs the notification path.
	 */
	public static void main(String[] args) {
		Tracer.trace(null, "Agent run from command line.  Args: " + args.toString());

		String proguid = "";
		String mode = "-autoupdate"; // -appstart|-appmenu
		String cfgfile = "";
		String version = "";
		String language = "1033";
		String serverurl = ""; // used in register mode only
		String instance = "";

		// Match parameter

		Stack st = new Stack();
		// Pushing from the last argument to the first leaves args[0] on top, so pop returns tokens
		// in command-line order.
		for (int i = args.length - 1; i >= 0; i--) {
			st.push(args[i]);
		}

		String pg = "-done";

		while (!(st.isEmpty())) {
			String str = (String) st.pop();

			// -p needs a value after it that does not start with "-"; otherwise the usage text is
			// printed and main returns.
			if (str.equals("-p")) {
				if (st.isEmpty() || ((String) st.peek()).startsWith("-")) {
					syntax();
					return;
				}

				proguid = convert2GUID((String) st.pop());
			} else if ((str.equals("-appmenu"))) {
				mode = str;
			} else if (str.equals("-cfg")) {
				mode = str;
				if (st.isEmpty()) {
					syntax();
					return;
				}
				cfgfile = (String) st.pop();
			} else if (str.equals("-i")) {
				if (st.isEmpty() || ((String) st.peek()).startsWith("-")) {
					syntax();
					return;
				}

				StringBuffer sb = new StringBuffer(100);
				sb.append((String) st.pop());

				if (!st.empty()) {
					pg = (String) st.peek();
				} else {
					pg = "-done";
				}

				while (!pg.startsWith("-")) {
					sb.append(" " + st.pop());

					if (!st.empty()) {
						pg = (String) st.peek();
					} else {
						pg = "-done";
					}
				}

				// the listener quotes the instance name
				instance = sb.toString().replace("\"", "");
			} else if (str.startsWith("-r")) { // Registration
				// -r<puid>,<version>[,<language>]
				int idx = str.indexOf(",");

				// A token with no comma is rejected. For example, "-rABC,2.0,1031" gives proguid
				// "ABC", version "2.0" and language "1031". The id here is not passed through
				// convert2GUID, unlike -p.
				if (idx <= 0) {
					syntax();
					return;
				}

				mode = "-r";
				proguid = str.substring(2, idx);
				version = str.substring(idx + 1);

				idx = version.indexOf(",");

				if (idx > 0) {
					language = version.substring(idx + 1);
					version = version.substring(0, idx);
				}
			}
		}

		// Requires a product id and one of the listed modes, compared without regard to case.
		if (proguid.length() == 0
				|| (!mode.equalsIgnoreCase("-appmenu") && !mode.equalsIgnoreCase("-appstart")
						&& !mode.equalsIgnoreCase("-ns") && !mode.equalsIgnoreCase("-r") && !mode.equalsIgnoreCase("-cfg") && !mode
							.equalsIgnoreCase("-autoupdate"))) {
			syntax();
			return;
		}

		IUSAgent usa = new USAgent();

		if (mode.equalsIgnoreCase("-r")) {
			usa.register(proguid, version, language, serverurl, "Default");

			return;
		} else if (mode.equalsIgnoreCase("-cfg")) {
			// Config properties are written through a fresh agent rather than usa.
			AgentEx ag = new AgentEx();
			ag.setConfigProperties(proguid, cfgfile);
			ag = null;

			return;
		} else if (mode.equalsIgnoreCase("-appmenu")) {
			// Only sets the SHUT_DOWN system property to "true" and contacts no agent.
			System.getProperties().put(SHUT_DOWN, "true");
			return;
		} else {
			// -appstart & -autoupdate are handled here
			if (instance.length() > 0) {
				((USAgent) usa).setActiveInstance(proguid, instance);
			}

			// Used for every mode not handled above. If fetching notifications fails, a message
			// box shows the reason and the process exits with status 1.
			if (usa.isConnectedToNotificationServer(proguid)) {
				INotificationCollection notifications = null;
				try {
					notifications = usa.getNotificationCollection(proguid);
				} catch (UpdateServiceException use) {
					MessageBox mb = new MessageBox("FLEXnet Connect", 1);
					mb.setText("No Messages - reason : " + use.getMessage());
					mb.show();
					System.exit(1);
				}

				if (notifications != null) {
					for (int i = 0; i < notifications.getCount(); i++) {
						INotification notification = notifications.item(i);

						if (notification.isUpdate()) {
							if (notification.getProperty(NotificationProperty.NP_DOWNLOAD_URL).startsWith("file://")) {
								notification.execute();
							} else {
								notification.downloadAndExecute(false);
							}

							return;
						}
					}
				} else {
					System.out.println("Agent returned null messages");
				}
			}
		}
	}

	private static void logException(Exception e) {
	}

	public void setValue(String section, String key, String value) {
		m_agent.setProperty(section, key, value);
	}

	public String getValue(String section, String key) {
		return m_agent.getProperty(section, key);
	}

	public int setUserID(String userID) {
		return m_agent.setUserID(userID);
	}

	public String getUserID() {
		return m_agent.getUserID();
	}

	public void unRegister(String proguid, String version) {
		m_agent.UnRegister(proguid, version);
	}

	public void setCentralHome(String centralhome) {
		m_agent.setCentralHome(centralhome);
	}

	public String getVersion() {
		return m_agent.getVersion();
	}

	public String getNotificationServerURL(String proguid) {
		return m_agent.GetHost(proguid);
	}

	public void setIntervalElapse(String proguid, long ie) {
		m_agent.setIntervalElapse(proguid, ie);
	}

	public long getIntervalElapse(String proguid) {
		return m_agent.getIntervalElapse(proguid);
	}

	public void setActiveInstance(String productID, String activeID) {
		m_agent.setActiveInstance(productID, activeID);
	}
}
