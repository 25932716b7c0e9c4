/*
 * Fetches update messages from the server, turns each XML entry into a Message, and keeps only
 * those that pass a chain of checks. RetrieveNotifications and Retrieve follow the same path. They
 * sync profiles when an upload is pending, run RPCGetMessages for the active instance and copy
 * each entry's attributes into a Message. Each message then goes through the server-defined rule
 * set, whose rule classes are downloaded to temp files and loaded by RuleClassLoader, and then
 * through the caller's IMessageFilter. Retrieve additionally applies the category and type filters
 * set beforehand through SetMsgCategoryFilter and SetMsgTypeFilter. Accepted messages get their
 * callout file downloaded before they are collected. The instance, filters, header map and proxy
 * are kept in fields and shared across calls, so setters must run before the retrieve call they
 * should affect.
 */
package isus;

import isus.rpc.RPCGetMessages;
import isus.rpc.RPCGetRules;
import isus.shared.Tracer;
import isus.shared.UpdateServiceProperties;
import isus.shared.Util;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLConnection;
import java.util.Enumeration;
import java.util.Map;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Class for handling system messages.
 *
 * @expose
 */
public class MessageEngine {
   /**
    * Filter passed to the most recent retrieve call; it is only consulted for messages that passed
    * the rule set and carry a non-empty filter key.
    */
   private IMessageFilter m_filter;
   /**
    * Category titles used only by Retrieve; null disables the check. An empty array also lets
    * every message through, because the matching loop never runs and includeMsg stays true.
    */
   private String[] m_msgfilterCategories;   
   /**
    * Instance name handed to RPCGetMessages, and in Retrieve stamped on each message; it is read
    * when the RPC is built, so it affects the next retrieve call.
    */
   private String m_currentinstance = "";
   
    /**
     * Type bit mask used only by Retrieve; zero disables it. A message passes when mask AND type
     * is nonzero: mask 6 (binary 110) passes type 2 but excludes type 1.
     */
    private int m_msgfilterType;
    
    public void setActiveInstance(String instance) {
	m_currentinstance = instance;
    }

   /**
    * Retrieve notifications.
    *
    * @param properties	Update service properties.
    * @param fromUserInterface	Not used.
    * @param filter	Message filter.
    * @return		Collection of notifications.
    * @expose
    */
   public NotificationCollection RetrieveNotifications(UpdateServiceProperties properties, boolean fromUserInterface,
   		IMessageFilter filter) throws UpdateServiceException
   {
      	// Profiles are uploaded before asking for messages, and only when ProfileManager reports
      	// that an upload is required.
      	ProfileManager pm = new ProfileManager(properties.getProductCode());
      	if(pm.isUploadRequired()){
      	  pm.synchProfiles();
  	}

         // Kept in a field so it stays in effect until the next retrieve call replaces it.
         m_filter = filter;

         RPCGetMessages rpc;



         rpc = new RPCGetMessages(properties,false, "");


	rpc.setActiveInstance(m_currentinstance);
	

         try
         {
            // UpdateServiceException propagates to the caller, while an IOException is only
            // traced, so execution still reaches GetResult and parses whatever result the RPC
            // holds.
            rpc.Run(true);
         }
         catch (UpdateServiceException ue)
         {
	    throw ue;
         }
         catch (IOException e)
         {
            Tracer.traceException(e);
         }

         String strMsgs = rpc.GetResult();

         // Parse the resulting XML
         XMLGetMessages xml = new XMLGetMessages(strMsgs);


         NotificationCollection messages = new NotificationCollection();

         // Create a Message ISUSObject for each entry
         for (int i = 0; i < xml.getCount(); i++)
         {
            boolean bMsgDelivered = false;
            
            // Every message built here gets the same header map, but only if setHeaders was called
            // earlier.
            Message msg = new Message(properties);
            if (m_header_map != null) msg.setHeaders(m_header_map);
            msg.setDownloadURL(xml.GetAttributeValue(i, "DownloadURL"));
            msg.setTitle(xml.GetAttributeValue(i, "Title"));
            msg.setDescription(xml.GetAttributeValue(i, "Description"));
            msg.setCategory(xml.GetAttributeValue(i, "cattitle"));
            msg.setCommandLine(xml.GetAttributeValue(i, "CommandLine"));
            msg.setMsgID(xml.GetAttributeValue(i, "ID"));
            msg.setVersionid(xml.GetAttributeValue(i, "versionid"));
            msg.setProductCode(xml.GetAttributeValue(i, "productid"));
            msg.setFilterKey(xml.GetAttributeValue(i, "Filter"));
            // The rlsname attribute feeds both the display version here and the release name
            // below.
            msg.setDisplayVersion(xml.GetAttributeValue(i, "rlsname"));
            msg.setDetailsURL(xml.GetAttributeValue(i, "DetailsURL"));
            msg.setDetails(xml.GetAttributeValue(i, "Details"));
            msg.setTargetDir(xml.GetAttributeValue(i, "TargetDir"));
            msg.setProductName(xml.GetAttributeValue(i, "prname"));
            msg.setLocalFileName(xml.GetAttributeValue(i, "FilePath"));
            msg.setSecurityType(xml.GetAttributeValue(i, "SecurityType"));
            msg.setSecuritySignature(xml.GetAttributeValue(i, "SecuritySignature"));
            msg.setStartDate(xml.GetAttributeValue(i, "StartDate"));
            msg.setExpireDate(xml.GetAttributeValue(i, "ExpireDate"));
            msg.setLocalSyncDir(xml.GetAttributeValue(i, "SDURL"));
            msg.setReleaseName(xml.GetAttributeValue(i,"rlsname"));
            msg.setVersion(xml.GetAttributeValue(i,"currlsid"));
            msg.setAuthID(xml.GetAttributeValue(i,"AuthID"));
            msg.setAuthenticateMessage(xml.GetAttributeValue(i,"AuthMsgDisplay"));
            msg.setAuthenticationFailedMessage(xml.GetAttributeValue(i,"AuthMsgFailed"));
            msg.setProductDisplayName(xml.GetAttributeValue(i,"RlsDisplayName")); 
         	   
            // Numeric attributes are parsed with Integer; a missing or non-numeric value throws
            // NumberFormatException, which skips the setter and leaves the Message default.
            try { msg.setUIType(new Integer(xml.GetAttributeValue(i,"UIType"))); }
            catch (NumberFormatException nfe) {  }


            
            try {
               // Basketable and BasketPriority share one try block, so a bad Basketable also skips
               // the priority. Any nonzero value counts as basketable, for example "2" gives true.
               if (new Integer(xml.GetAttributeValue(i,"Basketable")).intValue() == 0)
                  msg.setBasketable(false);
               else
                  msg.setBasketable(true);
               msg.setBasketPriority(new Integer(xml.GetAttributeValue(i,"BasketPriority")));
                } catch (NumberFormatException nfe) {  }

             
             try { msg.setType(new Integer(xml.GetAttributeValue(i,"Type"))); }
             catch (NumberFormatException nfe) {  }

             // Download Size may be integer or float
             try { 
               // An integer parse is tried first. "12.5" fails it and then parses as the double
               // 12.5. If both parses fail, the size is left unset.
               msg.setDownloadSize(new Integer(xml.GetAttributeValue(i,"downloadsize")).intValue());
             }
             catch (NumberFormatException nfe_i) {  
                try {
                  msg.setDownloadSize(new Double(xml.GetAttributeValue(i,"downloadsize")).doubleValue());
                  } 
                catch (NumberFormatException nfe_d) {  }
                }
             
             try { msg.setMediaType(new Integer(xml.GetAttributeValue(i,"MediaType"))); }
             catch (NumberFormatException nfe) {  }

             try { msg.setDownloadType(new Integer(xml.GetAttributeValue(i,"DownloadType"))); }
             catch (NumberFormatException nfe) {  }
               
             // Execute the rule engine
             String ruleid_att = xml.GetAttributeValue(i, "RuleSetID");
	     // A missing or non-numeric RuleSetID leaves 0, which means no rule set is run for this
	     // message.
	     int msg_ruleid = 0;
	     try {
		msg_ruleid = (new Integer(ruleid_att)).intValue();
	     } catch (NumberFormatException nfe) {
		// continue
	     }

	     boolean includeMsg = true;

	     // MSGDELIVERED is reported only when a rule set ran and passed; messages without a rule
	     // set are not reported here.
	     if(msg_ruleid != 0) {
		//execute the rule
		includeMsg = runRule(properties, msg, msg_ruleid);
		if(includeMsg == true) {
		   msg.Report("MSGDELIVERED");
		}
	     }

	     //Run message filter here
	     if(includeMsg) {
		// With no filter, or an empty filter key, the message stays included without consulting
		// the filter.
		if((m_filter != null) && (msg.getFilterKey().length() != 0)) {
		   includeMsg = m_filter.IsMessageIncluded(msg);
		}
	     }

	     if(includeMsg) {
		
		//Download the callout file to a temp directory
		String calloutURL = xml.GetAttributeValue(i,"CalloutURL");
		// The callout is downloaded only for messages already accepted. If the download fails,
		// DownloadToTemp returns "" and that empty path is still stored as the callout.
		if (calloutURL.length() > 0) {
		    // download the file to temp directory
		    String calloutFile = DownloadToTemp(calloutURL);
		    msg.setCalloutURL(calloutURL);
		    msg.setCallout(calloutFile);
		    msg.initCallout();
		}
		messages.addNotification(msg); 
	     }
         } 
	return messages;
   }


	   /**
	* Retrieve messages.
	*
	* @param properties	Update service properties.
	* @param fromUserInterface	Not used.
	* @param filter	Message filter.
	* @return		Collection of messages.
	* @expose
	*/
      public Messages Retrieve(UpdateServiceProperties properties, boolean fromUserInterface,
   		IMessageFilter filter) throws UpdateServiceException
   {
      	// Same profile sync, RPC and attribute copying as RetrieveNotifications. Unlike it, this
      	// method stamps the instance on each message, does not set the product display name or
      	// callout URL, and checks category and type before any rule runs.
      	ProfileManager pm = new ProfileManager(properties.getProductCode());
      	if(pm.isUploadRequired()){
      	  pm.synchProfiles();
  	}

         m_filter = filter;

         RPCGetMessages rpc;



         rpc = new RPCGetMessages(properties,false, "");

	rpc.setActiveInstance(m_currentinstance);
	

         try
         {
            rpc.Run(true);
         }
         catch (UpdateServiceException ue)
         {
	    throw ue;
         }
         catch (IOException e)
         {
            Tracer.traceException(e);
         }

         String strMsgs = rpc.GetResult();

         // Parse the resulting XML
         XMLGetMessages xml = new XMLGetMessages(strMsgs);


         Messages messages = new Messages();

         // Create a Message ISUSObject for each entry
         for (int i = 0; i < xml.getCount(); i++)
         {
            boolean bMsgDelivered = false;
            
            Message msg = new Message(properties);
            if (m_header_map != null) msg.setHeaders(m_header_map);
            msg.setDownloadURL(xml.GetAttributeValue(i, "DownloadURL"));
            msg.setTitle(xml.GetAttributeValue(i, "Title"));
            msg.setDescription(xml.GetAttributeValue(i, "Description"));
            msg.setCategory(xml.GetAttributeValue(i, "cattitle"));
            msg.setCommandLine(xml.GetAttributeValue(i, "CommandLine"));
            msg.setMsgID(xml.GetAttributeValue(i, "ID"));
            msg.setVersionid(xml.GetAttributeValue(i, "versionid"));
            msg.setProductCode(xml.GetAttributeValue(i, "productid"));
            msg.setFilterKey(xml.GetAttributeValue(i, "Filter"));
            msg.setDisplayVersion(xml.GetAttributeValue(i, "rlsname"));
            msg.setDetailsURL(xml.GetAttributeValue(i, "DetailsURL"));
            msg.setDetails(xml.GetAttributeValue(i, "Details"));
            msg.setTargetDir(xml.GetAttributeValue(i, "TargetDir"));
            msg.setProductName(xml.GetAttributeValue(i, "prname"));
            msg.setLocalFileName(xml.GetAttributeValue(i, "FilePath"));
            msg.setSecurityType(xml.GetAttributeValue(i, "SecurityType"));
            msg.setSecuritySignature(xml.GetAttributeValue(i, "SecuritySignature"));
            msg.setStartDate(xml.GetAttributeValue(i, "StartDate"));
            msg.setExpireDate(xml.GetAttributeValue(i, "ExpireDate"));
            msg.setLocalSyncDir(xml.GetAttributeValue(i, "SDURL"));
            msg.setReleaseName(xml.GetAttributeValue(i,"rlsname"));
            msg.setVersion(xml.GetAttributeValue(i,"currlsid"));
            msg.setAuthID(xml.GetAttributeValue(i,"AuthID"));
            msg.setAuthenticateMessage(xml.GetAttributeValue(i,"AuthMsgDisplay"));
            msg.setAuthenticationFailedMessage(xml.GetAttributeValue(i,"AuthMsgFailed"));
         	   
            try { msg.setUIType(new Integer(xml.GetAttributeValue(i,"UIType"))); }
            catch (NumberFormatException nfe) {  }

	    // Records which instance the message was fetched for, taken from the value set through
	    // setActiveInstance.
	    msg.setInstance(m_currentinstance);


            
            try {
               if (new Integer(xml.GetAttributeValue(i,"Basketable")).intValue() == 0)
                  msg.setBasketable(false);
               else
                  msg.setBasketable(true);
               msg.setBasketPriority(new Integer(xml.GetAttributeValue(i,"BasketPriority")));
                } catch (NumberFormatException nfe) {  }

             
             try { msg.setType(new Integer(xml.GetAttributeValue(i,"Type"))); }
             catch (NumberFormatException nfe) {  }

             // Download Size may be integer or float
             try { 
               msg.setDownloadSize(new Integer(xml.GetAttributeValue(i,"downloadsize")).intValue());
             }
             catch (NumberFormatException nfe_i) {  
                try {
                  msg.setDownloadSize(new Double(xml.GetAttributeValue(i,"downloadsize")).doubleValue());
                  } 
                catch (NumberFormatException nfe_d) {  }
                }
             
             try { msg.setMediaType(new Integer(xml.GetAttributeValue(i,"MediaType"))); }
             catch (NumberFormatException nfe) {  }

             try { msg.setDownloadType(new Integer(xml.GetAttributeValue(i,"DownloadType"))); }
             catch (NumberFormatException nfe) {  }
               
             // Execute the rule engine
             String ruleid_att = xml.GetAttributeValue(i, "RuleSetID");
	     int msg_ruleid = 0;
	     try {
		msg_ruleid = (new Integer(ruleid_att)).intValue();
	     } catch (NumberFormatException nfe) {
		// continue
	     }

	     boolean includeMsg = true;
	     
	     // includeMsg is reset to false on each pass and set true on the first match. With
	     // categories {"News", " Alerts "} and category "alerts", the second entry matches after
	     // trimming and ignoring case.
	     if(m_msgfilterCategories != null)
	     {
		for (int j=0; j < m_msgfilterCategories.length; j++)
		{
			includeMsg=false;
			 if(m_msgfilterCategories[j].trim().equalsIgnoreCase(msg.getCategory().trim()))
			 {
			 	includeMsg = true;
				break;
			 }
		}
	     }

	     if(includeMsg)
	     {
	     	// A nonzero mask excludes messages whose type shares no bit with it.
	     	if(m_msgfilterType != 0) //User filtering by type
	     	{
	     		if((m_msgfilterType & msg.getType()) == 0)
			{
				includeMsg = false;
			}
	     	}
		
		if(includeMsg){
		     // Rules run only after the category and type checks pass, so excluded messages never
		     // cause rule downloads or MSGDELIVERED reports.
		     if(msg_ruleid != 0) {
			//execute the rule
			includeMsg = runRule(properties, msg, msg_ruleid);
			if(includeMsg == true) {
		   	   msg.Report("MSGDELIVERED");
			}
		     }

		     //Run message filter here
		     if(includeMsg) {
			if((m_filter != null) && (msg.getFilterKey().length() != 0)) {
		   	   includeMsg = m_filter.IsMessageIncluded(msg);
			}
		     }

		     if(includeMsg) {
			
			//Download the callout file to a temp directory
			String calloutURL = xml.GetAttributeValue(i,"CalloutURL");
			if (calloutURL.length() > 0) {
			    // download the file to temp directory
			    String calloutFile = DownloadToTemp(calloutURL);
			    msg.setCallout(calloutFile);
			    msg.initCallout();
			}
			messages.addMessage(msg); 
		     }
		}
	     }
         } 
	return messages;
   }
   
    /**
   * Restricts retrieved messages to the given categories.
   *
   * @param catagories	Category titles to include.
   */
   public void SetMsgCategoryFilter(String[] catagories){
   	// The array is stored as given and used by every later Retrieve call; passing null turns
   	// category filtering off.
   	m_msgfilterCategories = catagories;
   }
   
   /**
    * Zero turns type filtering off; the mask is read by later Retrieve calls only.
    */
   public void SetMsgTypeFilter(int msgfilterType){
   	 m_msgfilterType = msgfilterType;
   }

   
   // keep a copy of the message header parameters
   private Map m_header_map = null;
   
   /**
    * Public entry point that builds properties from Util.getHome() and the product code, then runs
    * the same rule evaluation used during retrieval.
    */
   public boolean runRule(String productCode, Message msg, int ruleSetID) 
		throws UpdateServiceException {
      UpdateServiceProperties properties = new UpdateServiceProperties (Util.getHome(), productCode);
      return runRule(properties, msg, ruleSetID);
   }

   /**
    * Evaluates a rule set as groups joined by OR, with the rules inside each group joined by AND.
    * A group passes only if every one of its rules returns true, and evaluation stops at the first
    * passing group. Example: group one with rules [true, false] fails, group two with [true]
    * passes, so the result is true. A group with no rules passes, and any rule that fails to load
    * or run counts as false.
    */
   private boolean runRule(UpdateServiceProperties properties, Message msg, int ruleSetID) 
		throws UpdateServiceException {
	RPCGetRules rpc;
	boolean rule_result = false;
	int i, j;
	
	// The proxy is rebuilt on every rule run; DownloadToTemp uses it for rule files here and for
	// later callout downloads.
	m_proxy = new ProxyInfo (properties);
	
	//get the xml from the server
	rpc = new RPCGetRules(properties, ruleSetID);
	try {
	    rpc.Run(true);
	}	
	catch (UpdateServiceException ue)
	{
	       throw ue;
	}
	catch (IOException e) {
		Tracer.traceException(e);
	}
	String strRules = rpc.GetResult();
		
	XMLWrapper xml = new XMLWrapper(strRules, "group");
	Document xmldoc = xml.getDocument();
	long ngroups = xmldoc.getElementsByTagName("group").getLength();
	// A rule set with no groups imposes no condition, so the message is included.
	if(ngroups == 0) {
	   rule_result = true;
	   return rule_result;
	}

	Element group;
	for(i = 0; i < ngroups; i++) {
	    //process each group
	    if(rule_result) {
		//this group has already been satisfied
		break;
	    }

	    //this group is not satisfied
	    rule_result = true;

	    //retrieve the group
	    group = xml.getNthElementByTagName(xml.getRootElement(), i, "group");
	    // Group elements are looked up by index from the root, and rule elements by index within
	    // the current group.
	    long nrules = group.getElementsByTagName("rule").getLength();
	    Element rule;
	    boolean rule_satisfied;
	    for(j = 0; j < nrules; j++) {
		//process one rule in this group
		if(rule_result == false) {
		    //all rules in this group have to be true
		    break;
		}

		//this rule is not satisfied yet
		rule_result = false;

		//retrieve the rule
		rule = xml.getNthElementByTagName(group, j, "rule");
		String rulefile = rule.getAttribute("class");
		// A class attribute of "type-error" fails the whole group at once, without downloading
		// anything.
		if(rulefile.equalsIgnoreCase("type-error")) {
		    rule_result = false;
		    break;
		}
		// The class name is the file name without its extension, so "rules/DiskCheck.jar" loads
		// class DiskCheck. The file name must contain a dot, otherwise substring(0, -1) throws.
		String filen = (new File(rulefile)).getName();
		String classname = filen.substring(0, filen.lastIndexOf('.'));

		//instantiate rule and call execute
		String rulejar = DownloadToTemp(rulefile);

		// A fresh loader per rule lets the same class name be loaded again for later rules; a
		// ClassLoader cannot define one name twice.
		RuleClassLoader rcl = new RuleClassLoader();

		Class rc;
		try {
		    rc = rcl.loadClass(new File(rulejar), classname);

		    //execute the rule
		    boolean executeRule = false;
		    // Rule classes need a public no-argument constructor. Without one, the outer
		    // NoSuchMethodException handler traces it and the rule counts as false.
		    Constructor constructor = rc.getConstructor();

		    try {
			// The two-argument form, which receives the message and the rule's command attribute,
			// is preferred; only if it is absent is the single-String form tried.
			Method executeMethod = rc.getMethod("ExecuteCondition",new Class[]{ IMessage2.class, String.class});
			String command = rule.getAttribute("command");

			Object[] argList = new Object[2];
			argList[0] = msg;
			argList[1] = command;
			Object rule_object = constructor.newInstance();

			Object ret_val = executeMethod.invoke(rule_object, argList);
			// The reflected return value is unboxed as a Boolean to become this rule's outcome.
			rule_result = ((Boolean)ret_val).booleanValue();
			executeRule = true;
		    }catch(NoSuchMethodException nse) {
			// fall back to the single-argument form below
		    }
		    if(executeRule==false) {
			try{
				// Fallback form that receives only the command attribute. If neither form exists,
				// the rule stays false.
				Method executeMethod = rc.getMethod("ExecuteCondition",new Class[]{ String.class});
				String command = rule.getAttribute("command");

				Object[] argList = new Object[1];
				argList[0] = command;
				Object rule_object = constructor.newInstance();

				Object ret_val = executeMethod.invoke(rule_object, argList);
				rule_result = ((Boolean)ret_val).booleanValue();
				executeRule = true;
			}catch(NoSuchMethodException nse) {
				Tracer.traceException( nse );
			}
		    }

		} catch(IllegalAccessException iae) {
		    Tracer.traceException(iae);
		} catch(ClassNotFoundException cnfe) {
		    Tracer.traceException(cnfe);
		} catch(InstantiationException ie) {
		    Tracer.traceException(ie);
		} catch(NoSuchMethodException nse) {
		    Tracer.traceException(nse);
		} catch(InvocationTargetException ite) {
		    Tracer.traceException(ite);
		}
	    } //inner for
	}
	
	//return the result
	return rule_result;
    }

    /**
     * Defines one rule class either from a downloaded .jar, by scanning its entries in findClass,
     * or from a bare .class file read whole.
     */
    private class RuleClassLoader extends ClassLoader {
	private File m_fJarFile;

	/**
	 * Reads the file with a single read call and throws if fewer bytes than the file length
	 * arrive.
	 */
	private byte[] getBytes(String filename) throws IOException {
	    File classFile = new File(filename);
	    long len = classFile.length();
	    byte raw[] = new byte[(int)len];

	    FileInputStream fin = new FileInputStream(classFile);
	    int r = fin.read(raw);
	    if (r != len) {
		throw new IOException("Can't read");
	    }

	    fin.close();

	    return raw;
	}

	/**
	 * Dispatch is by file name suffix: a ".jar" path is stored in m_fJarFile so findClass can open
	 * it, and any other path is treated as raw class bytes. IOExceptions are turned into
	 * ClassNotFoundException.
	 */
	public Class loadClass(File fClass, String name) throws ClassNotFoundException {
	    Class rv = null;
	    try {
		if(fClass.toString().endsWith(".jar")) {
		    m_fJarFile = fClass;
		    rv = findClass(name);
		} else {
		    byte raw[] = getBytes(fClass.getAbsolutePath());
		    rv = defineClass(name, raw, 0, raw.length);
		}
		// Links the newly defined class before it is handed back for reflection.
		resolveClass(rv);
	    } catch(IOException e) {
		Tracer.traceException(e);
		throw new ClassNotFoundException(name, e);
	    }

	    return rv;
	}

	public Class findClass(String name) throws ClassNotFoundException {
	    byte[] rawByteCode = null;
	    JarFile jf;
	    int len;
	    boolean fFound = false;

	    // Needs m_fJarFile set by loadClass and pointing to an existing file; otherwise it throws
	    // ClassNotFoundException.
	    if(m_fJarFile != null && m_fJarFile.isFile()) {
		try {
		    jf = new JarFile(m_fJarFile);
		    // The binary name maps to a jar entry path, for example "a.b.Rule" becomes
		    // "a/b/Rule.class".
		    String classEntry = name.replace('.','/') + ".class";

		    ZipEntry zEntry = null;
		    Enumeration entries = jf.entries();
		    while(entries.hasMoreElements()) {
			zEntry = (ZipEntry)entries.nextElement();
			if(classEntry.equals(zEntry.getName())) {
			    break;
			}
			// Cleared on each mismatch so that a null after the loop means no entry matched.
			zEntry = null;
		    }

		    if(zEntry != null) {
			InputStream in = jf.getInputStream(zEntry);
			// The buffer size comes from the entry's recorded size; the loop repeats because a
			// single read may return fewer bytes than requested.
			len = (int)zEntry.getSize();
			rawByteCode = new byte[len];
			int offset = 0;
			while(offset < len) {
			    offset += in.read(rawByteCode, offset, len - offset);
			}
			fFound = true;
		    }
		} catch(IOException e) {
		    Tracer.traceException(e);
		    fFound = false;
		}
	    }

	    if(fFound) {
		return defineClass(name, rawByteCode, 0, rawByteCode.length);
	    } else {
		throw new ClassNotFoundException();
	    }
	}
    }

   /**
    * Copies a URL's content to a new temp file and returns its absolute path, or "" on
    * IOException. The suffix follows the URL, so a ".jar" URL yields a ".jar" temp file, which
    * RuleClassLoader.loadClass relies on to choose jar loading.
    */
   private String DownloadToTemp(String fileURL)
   {
      try
      {
         File temp;
         if (fileURL.endsWith(".class")) {
            temp = File.createTempFile("tmp", ".class");
         } else if (fileURL.endsWith(".jar")) {
            temp = File.createTempFile("tmp", ".jar");
         } else {
            temp = File.createTempFile("tmp", ".tmp");
         }


         FileOutputStream fout = new FileOutputStream(temp);
         DataInputStream ins = null;
         DataOutputStream out = null;
     	   URLConnection con = null;

         con = new URL(fileURL).openConnection();
         con.setRequestProperty("User-Agent","ISUA 11.00MP Downloader");
         
         if (con == null)
         {
            return "";
         }
         
         // A proxy is applied only after runRule has set m_proxy, so callout downloads for
         // messages without a rule set go direct.
         if( m_proxy != null ) {
         	m_proxy.InitProxy(con);
         }

         // setDefaultUseCaches changes the cache default for URLConnections created after this
         // call, not only for this connection.
         con.setDefaultUseCaches(false);

        ins = new DataInputStream(con.getInputStream());
        out = new DataOutputStream(fout);

         // Copies up to 10240 bytes per read until the stream reports end of data with -1.
         byte[] buf = new byte[10250];
         int len = 10240;
         int bytes_read = 0;

         while (true)
         {

            bytes_read = ins.read(buf, 0, len);
            if (bytes_read == -1)
               break;
            out.write(buf, 0, bytes_read);
         }
         ins.close();
         out.close();
         return temp.getAbsolutePath();
      }
      catch (IOException e)
      {
	 Tracer.traceException(e);
         return "";
      }

   }

   /**
    * Set only by runRule and read by DownloadToTemp.
    */
   private ProxyInfo m_proxy = null;
   
   /**
    * The map is kept as the given reference and attached to every message built by later retrieve
    * calls.
    */
   public void setHeaders(Map headers) {
   	m_header_map = headers;
   }
}
