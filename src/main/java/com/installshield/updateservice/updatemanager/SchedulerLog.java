/*
 * Writes scheduler log lines: each one is stamped with the current date and a sender label,
 * appended to the file set by setFile, and echoed to standard output; any failure drops the line
 * silently.
 */
package com.installshield.updateservice.updatemanager;

import com.installshield.updateservice.scheduler.iSchedulerLog;

import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.util.Date;

public class SchedulerLog implements iSchedulerLog {
	
	private String sLogFile;
	
	// set your file
	public void setFile( String sLogFile ) {
		 this.sLogFile = sLogFile;
	}

	// log to file, labelled with the sender's class
	public void appendMessage (Object sender, String s) {
		appendMessage(sender.getClass().toString(), s);
	}

	// log to file
	public void appendMessage (String sClass, String s) {
		String sData;
		FileWriter oFile;
		PrintWriter oLog;
		Date oDate;
			
		try {

			oDate = new Date();
			
			sData = DateFormat.getInstance().format(oDate) + ":" + sClass + ":" + s;
    	    
			// Append mode keeps earlier lines; setFile must come first, since a null path throws
			// here and the line is lost.
			oFile = new FileWriter(sLogFile, true);
			oLog = new PrintWriter(oFile);
				 
			// write
			oLog.println(sData);
			   
			// display it
			System.out.println( sData );
				 
			// close file
			oFile.close();	

		}
		catch(Exception e) {
		}
	}
}
