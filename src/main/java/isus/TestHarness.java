/*
 * Command-line driver that registers a fixed product code with an Agent and installs a filter that
 * drops messages meant for another OS. When the agent reports a connection, it downloads and
 * installs the first message of type 16, and reports progress through its own IUpdateEvents
 * callbacks. Local int flags in main choose which steps run; as set, only the GetMessages path is
 * active.
 */
package isus;

import isus.util.MessageBox;

// construct for testing

public class TestHarness  implements IUpdateEvents {

	/**
	 * Message currently being installed; static because main is static.
	 */
	static IMessage m_msg = null;

	public static void main(String[] args) {

        String productcode = isus.shared.Util.convert2GUID("E5D5D9E8178A4312B9C0094442490497");
		int displayMessages = 0;
		int displayPreferences = 0;
		int callAgent = 1;
		int displayschedules = 0;

		IAgent agent = new Agent();

        // set a message filter: exclude messages whose "os" key does not match this OS
        agent.SetMessageFilter(new IMessageFilter(){
            // The filter key is a comma list of name=value pairs, such as "os=Linux,lang=en". Only
            // the first "os" pair is compared with os.name, ignoring case, and a message with no
            // "os" pair is included.
            public boolean IsMessageIncluded(IMessage m){
                boolean canUpdate = true;
                String[] pairs = (new String(m.getFilterKey())).split(",");
                for(int i=0;i<pairs.length && canUpdate;i++){
                    String[] splitStr = pairs[i].split("=");
                    if(splitStr[0].equalsIgnoreCase("os"))
                    {
                        if(!System.getProperty("os.name").equalsIgnoreCase(splitStr[1]))
                            canUpdate = false;
                        break;
                    }
                }
                return canUpdate;
            }
        });

        agent.Register(productcode, "1.00", "US-EN");

		if (displayschedules == 1) {
			try {
				agent.DisplayScheduledMessages(productcode);
			}
			catch (UpdateServiceException use) {
				use.printStackTrace();
			}
		}

		if (displayMessages == 1) {
			try {
				agent.DisplayMessages(productcode);
			}
			catch (UpdateServiceException use) {
				use.printStackTrace();
			}
		}

		if (displayPreferences == 1){
			agent.getUserPreferences(productcode,null);
		}

		// IsConnected is called only when callAgent is 1, because && short-circuits.
		if (callAgent == 1 && agent.IsConnected(productcode)) {
			IMessages messages = null;
			try {
				messages = agent.GetMessages(productcode);
			}
			catch (UpdateServiceException use) {
				MessageBox mb = new MessageBox("InstallShield Update Service",1);
				mb.setText(new StringBuffer("No Messages - reason : ").append(use.getMessage()).toString());
				mb.show();
				// Fetch failure ends the process with status 1, so the null check below sees only
				// a returned value.
				System.exit(1);
			}
			if (messages != null) {
				for (int i = 0; i < messages.getlength(); i++) {
					m_msg = messages.item(i);
                    // if there is a full installer controller
                    if(m_msg.getType()==16){
                        // A new TestHarness receives the events; OnInstallEnd and OnDownloadError
                        // both end the JVM from inside the callback.
                        m_msg.addUpdateListener(new TestHarness());
                        m_msg.DownloadAndInstall(false);
                        break;
					}
				}

			}
			else
				System.out.println("Agent returned null messages");
		}


	}

	public TestHarness() {
	}

	public boolean OnInstallStart() {
		return false;
	}
    public boolean OnInstallEnd(int installresult) {
		// The return after System.exit is never reached; it only satisfies the boolean signature.
		System.exit(0);
		return false;
	}
    public boolean OnDownloadBegin() {
		return true;
	}
    public boolean OnDownloadProgress(int percent, int total, int copied) {

		System.out.print("Progress made - ");
		System.out.println(percent);
		return true;
	}
    public boolean OnDownloadComplete() {
		return true;
	}
    public boolean OnDownloadError(String error) {
		MessageBox mb = new MessageBox("TestHarness",1);
		mb.setText(new StringBuffer("Error : ").append(error).toString());
		mb.show();
		System.exit( -1);
		return false;
	}
}
