package com.installshield.updateservice.updatemanager;

import com.installshield.updateservice.scheduler.Scheduler;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.UnknownHostException;

/*************************************************************************
 * This program is the update manager daemon for the product update service
 */
public class UpdateManager  
{

	/** 
	 * Main entry point of update manager function. 
	 * 
	 */
	public static void main(String[] args) 
	{
		boolean			bForced;
		String			sPID, sCat;
		Scheduler		oSched;
		ScheduleReader	oRead;
		SchedulerLog	oLog;
		
		// see if asked to force update on 1 product
		bForced = false;
		sPID = null;
		sCat = null;
		
		// Any first argument other than -stop is a product ID; the category after it is optional.
		if(args.length > 0)
		{
			// if stop manager.. do that
			if(args[0].equalsIgnoreCase("-stop"))
			{
				UpdateManager.stopManager();
				System.exit(0);
			}
			
			// A forced run on one product starts no command listener, so -stop cannot reach it.
			bForced = true;
			sPID = args[0];
			sCat = args.length > 1 ? args[1] : null;
				
		}
		
		// get scheduler going.
		oSched = new Scheduler();

		// new reader
		oRead = new ScheduleReader();
		
		// if forcing update on 1 product, indicate
		if(bForced)
		{
			oRead.setForceProduct(sPID);
			oRead.setForceCategory(sCat);
		}
		else
			// establish a thread to add more commands
			new CommandListener( "UpdateManagerCommandThread").start();
		
		oSched.reader = oRead;
		
		// new log
		oLog = new SchedulerLog();
		oLog.setFile("updatemanager.log");
		oRead.setLog(oLog);
		
		// say we're starting
		oLog.appendMessage("updatemanager","Started update manager");
				
		oSched.log = oLog;
		
		// now start looking for updates
		oSched.go();	
		
	}   
	
	public static void stopManager(){
		// ---------------------
		// Kill the thing
		// ---------------------
		
		Socket echoSocket = null;
		PrintWriter out = null;
		BufferedReader in = null;
		String userInput = null;
		
		try 
		{
			// Stopping works by sending the kill message to the running manager's command listener
			// on the local loopback port.
			echoSocket = new Socket( "127.0.0.1", CommandListener.iPort.intValue());
			out = new PrintWriter(echoSocket.getOutputStream(), true);
			in = new BufferedReader(new InputStreamReader(echoSocket.getInputStream()));
		} 
		catch (UnknownHostException e) 
		{
			System.err.println("Don't know about host: 127.0.0.1");
			System.exit(1);
		} 
		catch (IOException e) 
		{
			System.err.println("Update Manager is not currently running.");
			System.exit(1);
		}
		  
		BufferedReader stdIn = new BufferedReader(new InputStreamReader(System.in));
		out.println( CommandListener.MSG_KILL );
		
		try 
		{
			// Replies are echoed with "Bye." until the listener answers "Bye." or closes the
			// connection.
			while ((userInput = in.readLine()) != null) 
			{
				if (userInput.equals("Bye.")) break;
				out.println("Bye.");
			}

			out.close();
			in.close();
			stdIn.close();
			echoSocket.close();

		} 
		catch (IOException e) 
		{
			e.printStackTrace();
		}
	}	
}
