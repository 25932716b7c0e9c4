/*
 * Turns one request line of the form "action;parameter" into a reply "action;result" by
 * dispatching to a handler per action. Two handlers start separate JVMs that reuse this JVM's java
 * executable and class path, built by getJavaCmd. One runs the agent class once per installed
 * instance of a product, and the other starts the update manager. Launched processes run detached
 * with their output discarded, so SUCCESS only means they started.
 */
package com.sellevia.updateservice.listener;

import com.installshield.updateservice.updatemanager.UpdateManagerAPI;

import isus.Agent;
import isus.IInstances;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.StringTokenizer;

public class ListenerProtocol 
{
	private static String ACTION_APPUPDATE = "AppUpdate";
	private static String ACTION_UM = "LaunchUpdateManager";
	private static String ACTION_VERSION = "CheckListenerVersion";
	
	private static String CLASS_AGENT = "isus.USAgent";
	private static String CLASS_UPDATEMANAGER = "com.installshield.updateservice.updatemanager.UpdateManager";
	
	private static String VERSION = "1.00";
	
	private static String MSG_ERR_NOVM = "FAILED - Could not find Java VM";
	private static String MSG_ERR_PRODUCT = "FAILED - No Product Code";
	private static String MSG_ERR_ACTION = "FAILED - Action not supported";
	private static String MSG_ERR_AGENT = "FAILED - Could not launch Agent";
	private static String MSG_ERR_UM = "FAILED - Could not launch UpdateManager";
	private static String MSG_SUCCESS = "SUCCESS";
	
	private static int requestCount = 0;

	public ListenerProtocol()
	{
	}

    /**
     * Action names match in any case. StringTokenizer skips empty tokens, and anything after the
     * second token is ignored. For example, "Foo" gives "Foo;FAILED - Action not supported", and
     * ";CheckListenerVersion" is read as that action with no parameter, replying
     * "CheckListenerVersion;1.00".
     */
    public String processInput(String theInput) 
    {
    	String theOutput = "";
    	
    	System.out.println("Received: " + theInput);
    	
    	// An empty line and "Bye." are answered without the action prefix, before tokenizing.
    	if (theInput.length() == 0) return "";

		if (theInput.equalsIgnoreCase("Bye.")) return "Bye.";

		String action = null;
		String param = null;
		StringTokenizer st = new java.util.StringTokenizer(theInput,";");
		action = st.nextToken();
		if (st.hasMoreTokens()) param = st.nextToken();
		
		if (action.equalsIgnoreCase(ACTION_APPUPDATE))
		{
			theOutput = performAppUpdate(param);
		} 
		else if (action.equalsIgnoreCase(ACTION_UM))
		{
			theOutput = performLaunchUpdateManager(param);
		}
		else if (action.equalsIgnoreCase(ACTION_VERSION))
		{
			theOutput = performCheckListenerVersion();
		}
		else
		{
			theOutput = MSG_ERR_ACTION;
		}
		
        return action + ";" + theOutput;
    }
    
    /**
     * Zero instances give SUCCESS without launching anything. The first launch that throws returns
     * MSG_ERR_AGENT at once, leaving earlier processes running and later instances untried.
     */
    private String performAppUpdate(String productCode)
    {
    	String localErrorCode;
    	if (productCode == null)
    		return MSG_ERR_PRODUCT;

    	Agent objAgent = new Agent();
    	IInstances instances = objAgent.EnumInstances(productCode);
    	for (int i=0; i<instances.getlength(); i++)
    	{
    		// The prefix is rebuilt on every pass because addAll below appends to it. Reusing one
    		// list would carry the previous instance's arguments into the next command.
    		List<String> command = getJavaCmd(productCode);
    		
    		if (command == null)
    			return MSG_ERR_NOVM;
    		
    		command.addAll(Arrays.asList(
    					CLASS_AGENT, "-p", productCode, 
    					"-autoupdate", "-i", "\"" + instances.item(i).getName() + "\""));
    		
    		System.out.println("Executing command: ");
    		System.out.println(String.join(" ", command));
    		
    		try
    		{
    			new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
    		}
			catch (java.io.IOException ioe)
			{
				ioe.printStackTrace();
				localErrorCode = MSG_ERR_AGENT;
				return localErrorCode;
			}
    		
    	}
    	
    	localErrorCode = MSG_SUCCESS;
    	return localErrorCode;
    }
    
    /**
     * Passing null to getJavaCmd keeps the product jar off the class path. The product code, when
     * given, is the only argument after the class name.
     */
    private String performLaunchUpdateManager(String productCode)
    {
    	String localErrorCode;
		List<String> command = getJavaCmd(null);
		
		if (command == null)
			return MSG_ERR_NOVM;
		
		command.add(CLASS_UPDATEMANAGER);
		if (productCode != null)
			command.add(productCode);
		
		System.out.println("Executing command: ");
		System.out.println(String.join(" ", command));
		try
		{
			new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		} 
		catch (java.io.IOException ioe)
		{
			ioe.printStackTrace();
			localErrorCode = MSG_ERR_UM;
			return localErrorCode;
		}
		
		localErrorCode = MSG_SUCCESS;
		return localErrorCode;
    }
    
    private String performCheckListenerVersion()
    {
    	return VERSION;
    }
    
    /**
     * Builds a mutable list of the java executable, "-cp" and a class path. The class path is this
     * JVM's own entries, each followed by the path separator, optionally led by the product's
     * us.jar. For example, base dir "/opt/app" and class path "a.jar:b.jar" give
     * "/opt/app/us.jar:a.jar:b.jar:".
     */
    private List<String> getJavaCmd(String productCode)
    {
		String str_jre = System.getProperty("java.home");
		String str_dslash = System.getProperty("file.separator");
		String str_sep = System.getProperty("path.separator");
		
		StringTokenizer st = new java.util.StringTokenizer(System.getProperty("java.class.path"),str_sep);
		
		StringBuffer str_class = new StringBuffer();
		
		// If the update manager API throws, the exception is printed and us.jar is simply left
		// out.
		if (productCode != null && productCode.length() > 0)
		{
			UpdateManagerAPI um = new UpdateManagerAPI();
			try
			{
				um.openSchedule();
				String updatePath = um.getProductBaseDir(productCode);
				if (updatePath.length() > 0)
				{
					if (!updatePath.endsWith(str_dslash)) updatePath = updatePath + str_dslash;
					str_class.append(updatePath + "us.jar" + str_sep);
				}
				um.closeSchedule(false);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		while (st.hasMoreTokens())
		{
			String str_cp = st.nextToken();
			str_class.append(str_cp + str_sep);
		}
		
		String str_cmd = str_jre + str_dslash + "bin" + str_dslash + "java";
		
		// Wrapped in an ArrayList because callers append to it, and the fixed-size Arrays.asList
		// view cannot grow.
		return new ArrayList<String>(Arrays.asList(str_cmd, "-cp", str_class.toString()));
    }
}
