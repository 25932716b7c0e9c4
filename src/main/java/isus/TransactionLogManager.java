/*
 * Keeps a per-product transaction log as an XML rowset file, appends timestamped rows, and
 * prepares the log for upload. log creates the file on first use and saves it after every row.
 * upload passes this manager to RPCSendTransactionLog, and buildRequestData reads the file back,
 * decrypting it when it ends in "v01". That method drops rows already covered by the upload marker
 * and URL-encodes the rest with the active instance's version and language. putUploadMarker
 * replaces the marker row, so isUploadRequired stays false until a newer row is logged.
 */
package isus;

import isus.rpc.RPCSendTransactionLog;
import isus.shared.EncryptedFileInputStream;
import isus.shared.Tracer;
import isus.shared.UpdateServiceProperties;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URLEncoder;

public class TransactionLogManager {
    /**
     * Instance name used for the Version and Language lookups; "Default" until setActiveInstance
     * changes it.
     */
    private String m_instance = "Default";

    public void setActiveInstance(String instance) {
        m_instance = instance;
    }

    private java.io.File file;
    private XMLWrapper xml;
    private String m_productCode;
    private String m_trlFile;

    public TransactionLogManager(String productcode) {
        super();
        m_productCode = productcode;
        // File path is <home>/<UID form of the product code>.trl, with the UID form coming from
        // Util.convert2UID.
        m_trlFile = new StringBuffer(isus.shared.Util.getHome()).append(System.getProperty("file.separator")).append(isus.shared.Util.convert2UID(m_productCode)).append(".trl").toString();
        file = new File(m_trlFile);
        if (file.exists()) {
            // An existing log is loaded here. Otherwise xml stays null until log creates the file,
            // and every other public method treats null as "no log".
            xml = new XMLWrapper(file, "rs:data",true);
        }
        else {
            xml = null;
        }
    }

    /**
     * Same as the other constructor but with the directory given; upload and buildRequestData
     * still read properties from Util.getHome().
     */
    public TransactionLogManager(String productcode, String homepath) {
        super();
        m_productCode = productcode;
        m_trlFile = new StringBuffer(homepath).append(System.getProperty("file.separator")).append(isus.shared.Util.convert2UID(m_productCode)).append(".trl").toString();
        file = new File(m_trlFile);
        if (file.exists()) {
            xml = new XMLWrapper(file, "rs:data",true);
        }
        else {
            xml = null;
        }
    }


    public void log(String group,String action, Integer stage, String value) {
        Tracer.trace(this,new StringBuffer("log( ").append(group).append(",").append(action).append(",").append(stage.toString()).append(",").append(value).append(") called").toString());
		// if there is no file, create a new file and save it
		if (xml == null) {
			// The file is created on first use. If creation fails, xml stays null and nothing is logged.
			createFile();
			if (xml == null)
				return;
		}

		// add row
        long curre = java.util.Calendar.getInstance().getTime().getTime();
        // Timestamp.toString gives local time in the form yyyy-mm-dd hh:mm:ss.f.
        java.sql.Timestamp temp = new java.sql.Timestamp(curre);
		org.w3c.dom.Document xmldoc = xml.getDocument();
		org.w3c.dom.Element newNode = xmldoc.createElement("z:row");
		newNode.setAttribute("timestamp",temp.toString());
		newNode.setAttribute("group", group);
		newNode.setAttribute("action", action);
		newNode.setAttribute("stage", stage.toString());
		// A null value is stored as an empty attribute.
		newNode.setAttribute("value", (value == null) ? "" : value);
		// Rows go under the first rs:data element, and the whole file is rewritten after each row.
		org.w3c.dom.Element xmldata = (org.w3c.dom.Element) xml.getRootElement().getElementsByTagName("rs:data").item(0);
		xmldata.appendChild(newNode);
		xml.Save(file);
	}

	// upload the log to the server
    public void upload() throws UpdateServiceException{
        Tracer.trace(this,"upload called");
		// check for a file to upload
		if (xml == null)
			return;

		// upload the file
        isus.shared.UpdateServiceProperties props = new isus.shared.UpdateServiceProperties(isus.shared.Util.getHome(), m_productCode);
		RPCSendTransactionLog rpcTransactionLog = new RPCSendTransactionLog(props, this);
		try{
			rpcTransactionLog.Run(true);
		}
		catch(UpdateServiceException use){
            Tracer.traceException(use);
			throw use;
		}
        catch(java.io.IOException io){
            Tracer.traceException(io);
        }
	}

	public boolean isUploadRequired() {
		// if there is no file, then upload is not required
		if (xml == null)
			return false;

		org.w3c.dom.NodeList list = xml.getRootElement().getElementsByTagName("z:row");
 		org.w3c.dom.Element last = (org.w3c.dom.Element) list.item(list.getLength() - 1);
		// Upload is needed when the last z:row has no uploadmarker attribute. That includes a log
		// with no rows, because item(-1) on an empty NodeList returns null.
		if (last == null || last.getAttributes().getNamedItem("uploadmarker") == null) {
			return true;
		}
		return false;

	}

	public String buildRequestData() {
		// if there is no file, then upload is not required
		if (xml == null)
			return "";
        Tracer.trace(this,"buildRequestData called");
		String httpbuf = new StringBuffer("p=").append(m_productCode).toString();

            try{
                FileInputStream fis = new FileInputStream(file.getAbsolutePath());
                // Reads only the last three bytes to test for the "v01" suffix, then reopens the
                // file with the matching stream.
                fis.skip(file.length() - 3);
                byte[] mar = new byte[3];
                fis.read(mar);
                FileInputStream ois;
                // files ending in "v01" are encrypted
                if((new String(mar)).compareTo("v01") == 0){
                    fis.close();
                    ois = new EncryptedFileInputStream(file);
                }
                else{
                    fis.close();
                    ois = new FileInputStream(file.getAbsolutePath());
                }
                int totalSize =ois.available();
                // The buffer is sized from available() and filled by a single read.
                byte[] full = new byte[totalSize];
                int actRead = ois.read(full);
                ois.close();

                if(actRead != -1){
                    String xmlTRL = new String(full);
                    Tracer.trace(this,new StringBuffer("buildRequestData - trl contents: ").append(xmlTRL).toString());
                    // get rid of the marker that may be appended to the end
                    String tmpStr = "";
                    // Rows up to and including the last marker are cut: the text is kept through
                    // "<rs:data>" plus one character, then resumes after the marker's "/>". For
                    // example, "<rs:data>\n<z:row a/><z:row uploadmarker="1"/><z:row b/>" becomes
                    // "<rs:data>\n<z:row b/>".
                    int nubNodeIndex = xmlTRL.lastIndexOf("uploadmarker=");

                    if (nubNodeIndex != -1) {
                        int beginIndex = xmlTRL.indexOf("<rs:data>");
                        int endNubNode = xmlTRL.indexOf("/>",nubNodeIndex);
                        tmpStr = xmlTRL.substring(0,beginIndex + 10);
                        tmpStr += xmlTRL.substring(endNubNode + 2);
                        xmlTRL = tmpStr;
                    }

                    httpbuf += "&instrument=";
                    // The one-argument URLEncoder.encode uses the platform default encoding.
                    httpbuf += java.net.URLEncoder.encode(xmlTRL);

                    // Produces request data of the form p=<code>&instrument=<encoded
                    // xml>&r=<version>&l=<language>, with version and language read from the
                    // Util.getHome() properties for m_instance.
                    UpdateServiceProperties tempUSP = new UpdateServiceProperties(
                        isus.shared.Util.getHome(),m_productCode);

                    httpbuf += "&r=";
                    httpbuf += URLEncoder.encode(tempUSP.getProperty("Version",m_instance));
                    httpbuf += "&l=";
                    httpbuf += URLEncoder.encode(tempUSP.getProperty("Language",m_instance));
                }
            }
            catch(IOException ioe){
                Tracer.traceException(ioe);
            }


        Tracer.trace(this,new StringBuffer("Transaction request data: ").append(httpbuf).toString());
        return httpbuf;
	}

	/**
	 * Keeps at most one marker: the newest row carrying uploadmarker is removed, then a new row
	 * with only a timestamp and uploadmarker="1" is appended and the file saved.
	 */
	public void putUploadMarker() {
		// if there is no file we do nothing
		if (xml == null)
			return;
		// remove existing marker
		org.w3c.dom.NodeList list = xml.getRootElement().getElementsByTagName("z:row");
 		for (int i = list.getLength() - 1; i >= 0; i--) {
			org.w3c.dom.Element last = (org.w3c.dom.Element) list.item(i);
			if (last != null && last.getAttributes().getNamedItem("uploadmarker") != null) {
				last.getParentNode().removeChild(last);
		 		// Merges adjacent text nodes left behind by the removed row.
		 		xml.getDocument().normalize();
				break;
			}
 		}

		// add marker
        long curr = java.util.Calendar.getInstance().getTime().getTime();
        java.sql.Timestamp temp = new java.sql.Timestamp(curr);
		org.w3c.dom.Document xmldoc = xml.getDocument();
		org.w3c.dom.Element newNode = xmldoc.createElement("z:row");
		newNode.setAttribute("timestamp",temp.toString());
		newNode.setAttribute("uploadmarker","1");
		org.w3c.dom.Element xmldata = (org.w3c.dom.Element) xml.getRootElement().getElementsByTagName("rs:data").item(0);
		xmldata.appendChild(newNode);
		xml.Save(file);
	}

	private void deleteFile() {
        Tracer.trace(this,new StringBuffer("deleting transaction log: ").append(file.toString()).toString());
		xml = null;
        System.gc();
		file.delete();
	}

	private void createFile() {
		try {
            Tracer.trace(this,new StringBuffer("Creating transaction log: ").append(file.toString()).toString());
			// Empty rowset document that declares the rs and z prefixes, so the rs:data lookup and
			// new z:row elements work.
			String xml2write = "<xml xmlns:rs=\"urn:schemas-microsoft-com:rowset\" xmlns:z=\"urn:schemas-microsoft-com:rowset#RowsetSchema\">\r\n\t<rs:data>\r\n\t</rs:data>\r\n</xml>";
			FileWriter fos = new FileWriter(file);
			fos.write(xml2write);
			fos.close();
            String OS_name = System.getProperty("os.name").toLowerCase();
            // On systems other than Windows and Mac, the file is made readable and writable by all
            // users with chmod 666.
            if(!(OS_name.startsWith("window") || OS_name.startsWith("mac")))
                Runtime.getRuntime().exec(new String[] {"/bin/chmod", "666", m_trlFile});

            // Loaded through XMLWrapper so log can append to it at once; on IOException, xml keeps
            // its previous value.
            xml = new XMLWrapper(file, "rs:data",true);
		}
        catch (IOException io) {
			Tracer.traceException(io);
		}
	}
}
