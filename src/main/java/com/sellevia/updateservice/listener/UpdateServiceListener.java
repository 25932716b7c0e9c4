/*
 * Runs a single-threaded TCP server that answers one request line per connection through
 * ListenerProtocol. With -stop it instead acts as the client that shuts a running server down.
 * Both modes read the same static port, so every argument is parsed before either mode starts.
 */
package com.sellevia.updateservice.listener;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Properties;

/* 
 * A simple listener for invoking the Java Update Manager and the update Agent.
 * 
 * The listener accepts TCP connections on port 7101 (or the "port" value of a properties
 * file given as -p<file>) and answers one "action;parameter" line per connection, as
 * handled in ListenerProtocol.java. Run with -stop to shut down a running listener.
 */

public class UpdateServiceListener {
	/**
	 * Compared case-sensitively with the whole first line of a connection. It ends the server loop
	 * and is answered with "Bye.".
	 */
	private static String MSG_KILL = "IWantToKillYou";

	private static Integer iPort = new Integer(7101);
	
	public static void main(String[] args) throws IOException {

        ServerSocket serverSocket = null;
        Socket clientSocket = null;
        PrintWriter out = null;
		BufferedReader in = null;
		boolean listening = true;
		
		boolean stop = false;
		
		//Process command line parameters
		for (int i=0; i<args.length; i++)
		{
			String arg = args[i];
			if (arg.equalsIgnoreCase("-stop") || arg.equalsIgnoreCase("/stop"))
			{
				stop = true;
			} 
			else if (arg.toLowerCase().startsWith("-p")) 
			{
				// Everything after "-p" is the path, as in "-pconf.properties". A missing file
				// leaves the port unchanged, and when several files set a port, the last one wins.
				String pFile = arg.substring(2);
				File pFileObj = new File(pFile);
				if (pFileObj.exists())
				{
					Properties p = new Properties();
					p.load(new FileInputStream(pFile));
					
					if (p.containsKey("port"))
						iPort = new Integer(p.getProperty("port"));
				}
			}
		}
		
		// Checked only after all arguments are read, so -stop also uses a port given with -p, in
		// either order.
		if (stop)
		{
			killListener();
			System.exit(0);
		}
		
		System.out.println("UpdateServiceListener starting.");
		
		while (listening)
		{
			try 
			{
				// The server socket is created on the first pass and reused. If binding fails, the
				// process ends with status 1.
				if (serverSocket == null) serverSocket = new ServerSocket(iPort.intValue());
			} 
			catch (IOException e) 
			{
				System.err.println("Could not listen on port: " + iPort.toString());
				System.err.println("UpdateServiceListener may already be running");
				System.exit(1);
			}
			
			try 
			{
				clientSocket = serverSocket.accept();
			} 
			catch (IOException e) 
			{
				System.err.println("Accept failed.");
				System.exit(1);
			}
			
			out = new PrintWriter(clientSocket.getOutputStream(), true);
			in = new BufferedReader(
			   new InputStreamReader(
					clientSocket.getInputStream()));

			String inputLine, outputLine;
			ListenerProtocol lp = new ListenerProtocol();
			StringBuffer sb = new StringBuffer();
			
			// Only the first line of a connection is answered, and the connection is then closed,
			// so each request needs its own connection. A connection that closes before sending a
			// line gets no reply.
			if ((inputLine = in.readLine()) != null)
			{
				if (inputLine.equals(MSG_KILL))
				{
					outputLine = "Bye.";
					// Clearing the flag lets the reply go out and the socket close before the loop
					// ends and the server socket is released.
					listening = false;
				}
				else
				{
					outputLine = lp.processInput(inputLine);
				}
				
				System.out.println("Sending: " + outputLine);
			    out.println(outputLine);
			}
 		
 		out.close();
	    in.close();
	    clientSocket.close();
	    
	    inputLine = null;
	    outputLine = null;
	    clientSocket = null;
 		}
		
	    serverSocket.close();
		
		System.out.println("UpdateServiceListener stopped.");
	}
	
	public static void killListener()
	{
        Socket kkSocket = null;
        PrintWriter out = null;
		BufferedReader in = null;
		
		try 
		{
		    kkSocket = new Socket("127.0.0.1", iPort.intValue());
		    out = new PrintWriter(kkSocket.getOutputStream(), true);
		    in = new BufferedReader(
		        new InputStreamReader(
		            kkSocket.getInputStream()));
		} 
		catch (UnknownHostException e) 
		{
		    System.err.println("Don't know about host: 127.0.0.1");
		    System.exit(1);
		} 
		catch (IOException e) 
		{
		    System.err.println("UpdateServiceListener is not currently running.");
		    System.exit(1);
		}

		BufferedReader stdIn =
		    new BufferedReader(
		        new InputStreamReader(System.in));

		String fromServer;
		String fromUser = MSG_KILL;
		
		System.out.println("Sending: " + fromUser);
        out.println(fromUser);
		try {
			
		while ((fromServer = in.readLine()) != null) {
		    System.out.println("Server: " + fromServer);
		    if (fromServer.equals("Bye."))
		        break;
		    
		    fromUser = "Bye.";
		    
		    System.out.println("Sending: " + fromUser);
		    out.println(fromUser);
		}

		out.close();
		in.close();
		stdIn.close();
		kkSocket.close();
		
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
