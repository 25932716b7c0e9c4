/*
 * PageExample: plays the WebUI page's part for isus.WebUIApplet, the applet the page drives from
 * script in a browser's Java plug-in (stood in for by netscape.javascript.JSObject, which prints
 * the page functions the applet calls). It registers the sample product with the agent in a home
 * folder, reads the catalog rows with the agent's own classes and then calls the applet as the
 * page's script would: InitializeEx, AddMessageInfo/SetMessageInfo, Evaluate, EvaluateException
 * and the exception list, DownloadAndExecute, the queue (AddFileEx, DownloadAll,
 * DownloadAndInstall) and isComplete. Run it against the local catalog server, with a display:
 *
 *   java --limit-modules java.se,jdk.xml.dom -cp target/us.jar webuipage.PageExample <server URL> [<home>]
 */
package webuipage;

import isus.AgentEx;
import isus.WebUIApplet;
import isus.XMLGetMessages;
import isus.rpc.RPCGetMessages;
import isus.shared.UpdateServiceProperties;

import java.io.File;
import java.nio.file.Files;

import netscape.javascript.JSObject;

public class PageExample {
    static final String PRODUCT = "{E5D5D9E8-178A-4312-B9C0-094442490497}";

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: PageExample <server URL> [<home>]");
            System.exit(2);
        }
        String server = args[0].endsWith("/") ? args[0] : args[0] + "/";
        String home = args.length > 1 ? args[1] : Files.createTempDirectory("webui-home").toString();

        // The agent registers the product and opens the page.
        AgentEx agent = new AgentEx();
        agent.setCentralHome(home);
        agent.setProductBaseDir(home);
        agent.Register(PRODUCT, "1.00", "1033");
        agent.SetHost(PRODUCT, server);
        System.out.println("home " + home + ", server " + server);

        // The rows the server built the page from.
        RPCGetMessages rpc = new RPCGetMessages(new UpdateServiceProperties(home, PRODUCT), false, "");
        rpc.setActiveInstance("Default");
        rpc.Run(true);
        XMLGetMessages rows = new XMLGetMessages(rpc.GetResult());

        WebUIApplet applet = new WebUIApplet();
        applet.InitializeEx("", server, "", System.getProperty("java.io.tmpdir"), 0);
        for (int i = 0; rows.GetAttributeValue(i, "ID").length() > 0; i++) {
            int id = Integer.parseInt(rows.GetAttributeValue(i, "ID"));
            addMessage(applet, rows, i, id);
            String ruleSet = rows.GetAttributeValue(i, "RuleSetID");
            System.out.println("message " + id + " '" + rows.GetAttributeValue(i, "Title") + "'"
                + (ruleSet.equals("0") ? "" : ", Evaluate(rule set " + ruleSet + ") = "
                    + applet.Evaluate(PRODUCT, ruleSet, id))
                + ", EvaluateException = " + applet.EvaluateException(PRODUCT, "" + id));
        }

        // The user hides message 103, then shows it again.
        applet.AddMsgToExceptionList(PRODUCT, "103", "0");
        System.out.println("after AddMsgToExceptionList(103): EvaluateException(103) = "
            + applet.EvaluateException(PRODUCT, "103"));
        applet.RemoveMsgFromExceptionList(PRODUCT, "103");
        System.out.println("after RemoveMsgFromExceptionList(103): EvaluateException(103) = "
            + applet.EvaluateException(PRODUCT, "103"));

        // Download and run one update.
        System.out.println("DownloadAndExecute(101)");
        applet.DownloadAndExecute(PRODUCT, "Critical update 1.01", 101, "", "");
        waitForEnd(applet);

        // A message whose file the server does not have.
        applet.AddMessageInfo(199, PRODUCT, server + "files/no-such-update.sh", "");
        System.out.println("DownloadAndExecute(199), a file the server lacks");
        applet.DownloadAndExecute(PRODUCT, "Missing update", 199, "", "");
        waitForEnd(applet);

        // The basket: download 102 and 107, then install them.
        applet.AddFileEx(PRODUCT, "", "Optional update 1.0.2", 102, "", 1, true);
        applet.AddFileEx(PRODUCT, "", "Update with callout", 107, "", 2, true);
        System.out.println("DownloadAll(false) of the queue 102, 107");
        int calls = JSObject.CALLS.size();
        applet.DownloadAll(false);
        // the applet calls jsOnDownloadComplete once per queued file
        for (int n = 0; JSObject.CALLS.size() < calls + 2 && n < 300; n++) {
            Thread.sleep(100);
        }
        System.out.println("isComplete() = " + applet.isComplete());
        System.out.println("DownloadAndInstall(true) of the queue 102, 107");
        applet.DownloadAndInstall(true);
        waitForEnd(applet);

        String tmp = System.getProperty("java.io.tmpdir");
        for (String marker : new String[] {"101/installed.marker", "102/minor.marker", "107/minor.marker"}) {
            File f = new File(tmp, PRODUCT + "_" + marker);
            System.out.println(f + (f.exists() ? " written" : " MISSING"));
        }
        System.exit(0);
    }

    /** What the page's script passes for one catalog row. */
    static void addMessage(WebUIApplet applet, XMLGetMessages rows, int i, int id) {
        applet.AddMessageInfo(id, rows.GetAttributeValue(i, "productid"),
            rows.GetAttributeValue(i, "DownloadURL"), rows.GetAttributeValue(i, "CalloutURL"));
        applet.SetMessageInfo(id, 5, rows.GetAttributeValue(i, "Title"));
        applet.SetMessageInfo(id, 6, rows.GetAttributeValue(i, "downloadsize"));
        applet.SetMessageInfo(id, 7, rows.GetAttributeValue(i, "CommandLine"));
        applet.SetMessageInfo(id, 11, rows.GetAttributeValue(i, "cattitle"));
        applet.SetMessageInfo(id, 15, rows.GetAttributeValue(i, "MediaType"));
        applet.SetMessageInfo(id, 17, rows.GetAttributeValue(i, "versionid"));
        applet.SetMessageInfo(id, 20, rows.GetAttributeValue(i, "AuthID"));
        applet.SetMessageInfo(id, 21, rows.GetAttributeValue(i, "AuthMsgDisplay"));
        applet.SetMessageInfo(id, 22, rows.GetAttributeValue(i, "AuthMsgFailed"));
        applet.SetMessageInfo(id, 29, rows.GetAttributeValue(i, "SDURL"));
    }

    /** Polls isComplete as the page does, until it leaves 0 (6 done, 3 error, 50 cancelled). */
    static void waitForEnd(WebUIApplet applet) throws InterruptedException {
        int c = applet.isComplete();
        for (int n = 0; c == 0 && n < 300; n++) {
            Thread.sleep(100);
            c = applet.isComplete();
        }
        System.out.println("isComplete() = " + c);
    }
}
