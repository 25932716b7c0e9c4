/*
 * Builds the scheduler's task list from config.xml in the central home directory and writes
 * last-check dates back to it. readSchedule parses the file and expands every enabled product into
 * one task per category per installed instance. It fills each task's schedule, actions and
 * notification settings from the XML, then releases the DOM. updateLastCheckDate parses the file
 * again, finds the task's product and category by id ignoring case, stamps lastCheck with the
 * current time and saves. A one-shot forced product and category can mark matching tasks to run at
 * once.
 */
package com.installshield.updateservice.updatemanager;

import com.installshield.updateservice.scheduler.iScheduleReader;
import com.installshield.updateservice.scheduler.iScheduledTask;
import com.installshield.updateservice.scheduler.iScheduledTask2;
import com.installshield.updateservice.scheduler.iSchedulerLog;

import isus.Agent;
import isus.IAgent;
import isus.IInstances;
import isus.shared.Util;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

public class ScheduleReader implements iScheduleReader
{
	/**
	 * The DOM is held only between openSchedule and closeSchedule, which sets it to null.
	 */
	private Document document;
	/**
	 * Reset by readSchedule and set by updateLastCheckDate. closeSchedule writes the file only
	 * when this is true.
	 */
	private boolean	bModified;
	/**
	 * Rebuilt on every readSchedule, so the indexes given to updateLastCheckDate refer to the
	 * latest read.
	 */
	private ArrayList tasks;
	private iSchedulerLog oLog;
	private String sForceProduct;
	private String sForceCategory;
        /**
         * Every task created gets this same set by reference, so its contents last across reads
         * for the lifetime of this reader.
         */
        private HashSet hsMessagesRun = new HashSet();
	
	public void setForceProduct(String sProduct) {
		sForceProduct = sProduct;
	}
	
	public void setForceCategory(String sCategory) {
		sForceCategory = sCategory;
	}
	
	public ArrayList getTasks() {
		return tasks;
	}
	
	public void setLog(iSchedulerLog oLog) {
		this.oLog = oLog;
	}
	
	/** open configuration file
	 *  read schedule */
	public int readSchedule() {
		
		// A read starts unmodified, so the closeSchedule at its end writes nothing.
		bModified = false;
		
		// The list is replaced before the file is opened, so a failed open leaves an empty list
		// and returns 0.
		tasks = new ArrayList();
		
		// open file
		try {
			openSchedule();
		}
		catch(Exception e) {
			String sStatus = "ERROR:"+e.getMessage();
			if (oLog != null) {
				oLog.appendMessage(this, sStatus);
			}
			return 0;
		}
		
		// getElementsByTagName searches all descendants, so product elements nested at any depth
		// are picked up.
		NodeList productNodes = document.getDocumentElement().getElementsByTagName("product");
		for(int i=0; i<productNodes.getLength(); i++) {
			Element e = (Element)productNodes.item(i);
			
			// A missing or non-numeric enabled attribute makes parseInt throw, which ends the
			// read.
			int iEnabled = Integer.parseInt(e.getAttribute("enabled"));
			if (iEnabled == 0) continue;
			
			String sProduct = e.getAttribute("id");
			String sProductBaseDir = "";
			if (e.hasAttribute("basedir"))
			    sProductBaseDir = e.getAttribute("basedir");
			
			// notificationData is required. Its child elements become a map from name to text, and
			// a later duplicate name overwrites an earlier one.
			Element notificationData = getFirstElement(e, "notificationData");
			Map notificationElements = new TreeMap();
			NodeList subNodes = notificationData.getChildNodes();
			
			for(int j=0; j<subNodes.getLength(); j++) {
				Node subNode = subNodes.item(j);
				if (subNode.getNodeType() != Node.ELEMENT_NODE)
					continue;
				Element eTemp = (Element)subNode;
				notificationElements.put(eTemp.getNodeName(), getSimpleElementText(eTemp));
			}
			
			String sTarget = getSimpleElementText(e, "target");
			
			NodeList categoryNodes = e.getElementsByTagName("category");
			for(int j=0; j<categoryNodes.getLength(); j++) {
				// A new Agent per category lists the product's instances, so 2 categories and 3
				// instances give 6 tasks.
				IAgent oAgent = new Agent();
				if (sProductBaseDir.length() > 0)
				    oAgent.setProductBaseDir(sProductBaseDir);
				IInstances oIns = oAgent.EnumInstances(sProduct);
				for(int k=0; k<oIns.getlength(); k++) {
					ScheduledTask task = new ScheduledTask();
					task.hsMessagesRun = hsMessagesRun;
					task.setProductID(sProduct);
					task.setTarget(sTarget);
					// An instance named Default, in any letter case, leaves the task's instance
					// unset.
					if (!oIns.item(k).getName().equalsIgnoreCase("Default")) {
						task.setInstance(oIns.item(k).getName());
					}
					if (sProductBaseDir.length() > 0) {
						task.setBaseDir(sProductBaseDir);
					}
					Node subNode = categoryNodes.item(j);
					if (subNode.getNodeType() != Node.ELEMENT_NODE)
						continue;
					Element eCategory = (Element)subNode;
					String sCategory = eCategory.getAttribute("id");
					task.setCategory(sCategory);
						// Matching ignores case; no forced category forces every category of the
						// product. Both force values are cleared after the read, so a forced run
						// applies to one read only.
						if (sProduct.equalsIgnoreCase(sForceProduct) &&
							(sForceCategory == null || sCategory.equalsIgnoreCase(sForceCategory))) {
								task.setForcedPerform(true);
							}
					// includeInfo is true when the attribute is missing or not a number. Otherwise
					// it is true only for the value 1.
					boolean bIncludeInfo = true;
					try {
						bIncludeInfo = (Integer.parseInt(eCategory.getAttribute("includeInfo")) == 1);
					}
					catch(Exception e3) { }
					task.setIncludeInfo(bIncludeInfo);
					Element scheduling = getFirstElement(eCategory, "scheduling");
					// A lastCheck of "0" means never checked. A value that DateFormat's default
					// short style cannot parse is logged. Both cases fall back to ten years before
					// now, so hourly, daily and weekly checks see the task as long overdue.
					String sLastCheck = getSimpleElementText(scheduling, "lastCheck");
					Date dateLastCheck = null;
					boolean bLastCheckSet = false;
					try {
						if (!sLastCheck.equals("0")) {
							DateFormat df = DateFormat.getInstance();
							dateLastCheck = df.parse(sLastCheck);
							bLastCheckSet = true;
						}
					}
					catch(Exception e2) {
						String sStatus = "ERROR:"+e2.getMessage();
						if (oLog != null) {
							oLog.appendMessage(this, sStatus);
						}
					}
					if (!bLastCheckSet) {
						Calendar calendar = Calendar.getInstance();
						calendar.add(Calendar.YEAR, -10);
						dateLastCheck = calendar.getTime();
					}
					task.setLastCheckDate(dateLastCheck);

					// Names are compared ignoring case. An unrecognised name sets no interval.
					String sInterval = getSimpleElementText(scheduling, "interval");
					if (sInterval.equalsIgnoreCase("custom")) task.setInterval(iScheduledTask.INT_NONE);
					if (sInterval.equalsIgnoreCase("hourly")) task.setInterval(iScheduledTask.INT_HOURLY);
					if (sInterval.equalsIgnoreCase("daily")) task.setInterval(iScheduledTask.INT_DAILY);
					if (sInterval.equalsIgnoreCase("weekly")) task.setInterval(iScheduledTask.INT_WEEKLY);
					if (sInterval.equalsIgnoreCase("highfrequency")) task.setInterval(iScheduledTask2.INT_HIGHFREQUENCY);
					if (sInterval.equalsIgnoreCase("onceonly")) {
						task.setInterval(iScheduledTask.INT_ONCEONLY);
						String sOnceOnlyDate = scheduling.getAttribute("onceonlydate");
						if (sOnceOnlyDate != null) {
							DateFormat df = DateFormat.getInstance();
							Date dateOnceOnly = null;
							try {
								// If the once-only date is missing or cannot be parsed, it falls
								// back to the last-check date. The Scheduler then treats the task
								// as not due, because the last check is not before that date.
								dateOnceOnly = df.parse(sOnceOnlyDate);
							}
							catch(Exception ooe) {
								String sStatus = "ERROR:"+ooe.getMessage();
								if (oLog != null) {
									oLog.appendMessage(this, sStatus);
								}
								dateOnceOnly = dateLastCheck;
							}
							task.setOnceOnlyDate(dateOnceOnly);
						}
					}
					// The time element is required; getSimpleElementText throws when it is absent.
					String sTime = getSimpleElementText(scheduling, "time");
					if (sTime != null) {
						task.setScheduleTime(sTime);
					}
					
					// Each day element sets its bit, and repeats change nothing. Monday and friday
					// give 2 | 32 = 34.
					NodeList dayNodes = scheduling.getElementsByTagName("day");
					int iDays = 0;
					for(int l=0; l<dayNodes.getLength(); l++) {
						String sDay = getSimpleElementText((Element)dayNodes.item(l));
						if (sDay.equalsIgnoreCase("sunday")) iDays |= iScheduledTask.DAY_SUN;
						if (sDay.equalsIgnoreCase("monday")) iDays |= iScheduledTask.DAY_MON;
						if (sDay.equalsIgnoreCase("tuesday")) iDays |= iScheduledTask.DAY_TUES;
						if (sDay.equalsIgnoreCase("wednesday")) iDays |= iScheduledTask.DAY_WED;
						if (sDay.equalsIgnoreCase("thursday")) iDays |= iScheduledTask.DAY_THUR;
						if (sDay.equalsIgnoreCase("friday")) iDays |= iScheduledTask.DAY_FRI;
						if (sDay.equalsIgnoreCase("saturday")) iDays |= iScheduledTask.DAY_SAT;
					}
					task.setScheduleDays(iDays);
					
					// An attribute counts only when it is exactly "1". Download plus notify gives
					// 1 + 4 = 5.
					int iActions = 0;
					Element actions = getFirstElement(eCategory, "actions");
					if (actions.getAttribute("download").equals("1")) {
						iActions += iScheduledTask.ACT_DOWNLOAD;
					}
					if (actions.getAttribute("execute").equals("1")) {
						iActions += iScheduledTask.ACT_RUN;
					}
					if (actions.getAttribute("notify").equals("1")) {
						iActions += iScheduledTask.ACT_NOTIFY;
					}
					task.setActions(iActions);
					// Each attribute on notify names a notification method. A value of 1 adds an
					// action that carries the matching notificationData text, or an empty string
					// if there is none. A non-integer value makes parseInt throw.
					Element notifyMethods = getFirstElement(eCategory, "notify");
					NamedNodeMap nnm = notifyMethods.getAttributes();
					for(int p=0; p<nnm.getLength(); p++) {
						String elementName = nnm.item(p).getNodeName();
						boolean bIncluded = (Integer.parseInt(nnm.item(p).getNodeValue()) == 1);
						if (bIncluded) {
							if (notificationElements.containsKey(elementName)) {
								String elementValue = notificationElements.get(elementName).toString();
								task.addNotifyAction(elementName, elementValue);
							}
							else {
								task.addNotifyAction(elementName, "");
							}
						}
					}
					tasks.add(task);
				}
			}
		}
		// Clearing here limits a forced run to this one read. A read that fails at open returns
		// earlier and keeps both values.
		sForceProduct = "";
		sForceCategory = "";
		closeSchedule();
		
		return tasks.size();
	}
	
	/**
	 * Writes the DOM back to config.xml with indentation, only when bModified is set, then drops
	 * it. Any exception is discarded, and then document is not cleared.
	 */
	private void closeSchedule() {
		try {
			if (bModified) {
				// do save
				String sFile = findConfigFile();
				File file = new File(sFile);
				StreamResult result = new StreamResult(file);
				Transformer t = TransformerFactory.newInstance().newTransformer();
				t.setOutputProperty(OutputKeys.METHOD, "xml");
				t.setOutputProperty(OutputKeys.INDENT, "yes");
				t.transform(new DOMSource(document), result);
			}
			document = null;
		}
		catch(Exception e) { }
	}
	
	/** Updates the Last Check date of the task at the given index */
	public void updateLastCheckDate(int iIndex) {
		// Takes the task at this index in the list from the last readSchedule. An index out of
		// range throws.
		ScheduledTask st = (ScheduledTask)tasks.get(iIndex);
		String sProduct = st.getProductID();
		String sCategory = st.getCategory();
		try {
			// The file is parsed again because readSchedule has already released the DOM. If
			// parsing fails, nothing is recorded and no error is reported.
			openSchedule();
		}
		catch(Exception e) {
			return;
		}
		NodeList productNodes = document.getDocumentElement().getElementsByTagName("product");
		Element productSem = null;
		boolean bProduct = false;
		// The first product whose id matches, ignoring case, is used. With no match the method
		// returns without saving.
		for(int i=0; i<productNodes.getLength(); i++) {
			productSem = (Element)productNodes.item(i);
			if (sProduct.equalsIgnoreCase(productSem.getAttribute("id"))) {
				bProduct = true;
				break;
			}
		}
		if (!bProduct) {
			return;
		}
		NodeList categoryNodes = productSem.getElementsByTagName("category");
		Element categorySem = null;
		boolean bCategory = false;
		for(int j=0; j<categoryNodes.getLength(); j++) {
			categorySem = (Element)categoryNodes.item(j);
			if (sCategory.equalsIgnoreCase(categorySem.getAttribute("id"))) {
				bCategory = true;
				break;
			}
		}
		if (!bCategory) {
			return;
		}
		// The search covers all descendants, so it finds the lastCheck inside the category's
		// scheduling element. It throws if there is none.
		Element lastCheckSem = getFirstElement(categorySem, "lastCheck");
		Date dateNow = new Date();
		// The date is written in DateFormat's default short style, the same format readSchedule
		// parses.
		setSimpleElementText(lastCheckSem, DateFormat.getInstance().format(dateNow));
		// Marks the DOM as changed so that closeSchedule writes it.
		bModified = true;
		closeSchedule();
	}
	
	/** Returns the first element found in the parent with the specified
	 *  tag name.
	 * 
	 *  If none is found, an exception is thrown. */
	private Element getFirstElement(Element parent, 
			String tagName) {
		// Searches descendants at any depth in document order, so the first match may be nested
		// below another child.
		NodeList elements = parent.getElementsByTagName(tagName);
		if (elements.getLength() < 1)
			throw new RuntimeException("Element: "+parent+" does not " +
				"contain: "+tagName);
		return (Element)elements.item(0);
	}
	
	/** Returns the simple element value of the first element found
	 *  in the parent element with the specified (child) tag name. 
	 * 
	 *  If no such element is found, it throws an exception. */
	private String getSimpleElementText(Element parent, String name) {
		Element ret = getFirstElement(parent, name);
		return getSimpleElementText(ret);
	}
	
	/** Returns the concatenated text of the element's direct text
	 *  children. */
	private String getSimpleElementText(Element simple) {
		// Only direct text children count, including CDATA sections, since CDATASection extends
		// Text. Text inside nested elements is skipped, and an element with no text gives an empty
		// string.
		StringBuffer sb = new StringBuffer();
		NodeList nodes = simple.getChildNodes();
		for(int i=0; i<nodes.getLength(); i++) {
			Node node = nodes.item(i);
			if (node instanceof Text)
				sb.append(node.getNodeValue());
		}
		return sb.toString();
	}
	
	/** Sets the value of the element. Does not accept any XML in 
	 *  value, just text. Replaces the first text child, or appends
	 *  one if there is none. */
	private void setSimpleElementText(Element simple, String value) {
		boolean bSet = false;
		NodeList nodes = simple.getChildNodes();
		// Only the first text child is replaced. Any further text children of a split element stay
		// as they are.
		for(int i=0; i<nodes.getLength(); i++) {
			Node node = nodes.item(i);
			if (node instanceof Text) {
				bSet = true;
				node.setNodeValue(value);
				break;
			}
		}
		if (!bSet) {
			simple.appendChild(document.createTextNode(value));
		}
	}
	
	/** open's the config.xml and reads the entire document */
	private void openSchedule() throws Exception {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// do not resolve external entities
		dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		DocumentBuilder docBuilder = dbf.newDocumentBuilder();
		String configFile = findConfigFile();
		document = docBuilder.parse(configFile);
	}
	
	/** returns the path of the config.xml in the central home directory */
	private String findConfigFile()
	{
		Agent agent = new Agent();
		
		// Joins the central home directory and config.xml with the platform separator, so a home
		// of "home" gives "home/config.xml" on systems that use slashes.
		File oHome = new File(Util.getCentralHome());

		String sDir = oHome.getAbsolutePath();
		sDir += File.separator;
		sDir += "config.xml";
		return sDir;
	}
}
