package isus;

import ice.storm.StormBase;

import isus.rpc.RPCGetMessages;
import isus.shared.Tracer;
import isus.shared.UpdateServiceProperties;

import java.io.IOException;

public class WebUIBrowser {
	
	public WebUIBrowser ()
	{
	}
	
	public static boolean CheckForICE ()
	{
		boolean fICESupported = true;
		try { Class.forName("ice.storm.StormBase"); }
		catch ( ClassNotFoundException e ) 
		{
			Tracer.trace(null,"Ice Browser not supported");
			fICESupported = false;
		}
		return fICESupported;
	}
	
	public void DisplayMessages ( UpdateServiceProperties up ) throws UpdateServiceException, IOException 
	{
		String sURL = null;
		
		sURL = (new RPCGetMessages(up,false,"")).getWebUIURL();
		
		StormBase storm = new StormBase();
		WebUICallback wuicallback = new WebUICallback();
		
		wuicallback.init(storm);
		
		// Specify the toolkit name
		storm.setComponentToolkitName("swing");
		
		// Set the viewport callback to be notified when viewports are created	
		storm.setViewportCallback(new WebUICallback());
		
		// Set the scripter callback
		storm.setScripterCallback(new WebUIScripterCallback());
		
		// Render a document directly within a new top-level viewport
		storm.renderContent(sURL, null, "WebUIBrowser");
		
		Tracer.trace ( this, "StormBase:" + storm.toString() );
		
	}
}
