/*
 * Parses the updater's arguments into a check mode (-c) or a download mode (-d), each taking a
 * current version and a product ID. An optional simulate switch is taken from the last argument.
 * The getters report only what the most recent parseCommandLine call found.
 */
package de.ralnonor.updater;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class CommandLineParser {
	
	private boolean	shouldCheckForUpdate;
	private boolean	shouldDownloadUpdate;
	private String	currentVersion;
	private String 	pathToDownloadTo;
	private String	productID;
	private boolean shouldSimulate;
	private boolean shouldSimulateFailure;
	private boolean shouldSimulateNoUpdate;
	
	public void printArguments() 
	{
		System.err.println(
				"should check <" + this.shouldCheckForUpdate + "> should download <" +
				this.shouldDownloadUpdate+">");
		System.err.println(
				"current version "+this.currentVersion
				);
		System.err.println(
				"path to download to "+this.pathToDownloadTo
				);
		System.err.println(
				"product id "+this.productID
				);
	}
	
	/**
	 * Download mode is tried only when check mode fails. The check, download and both simulate
	 * flags start false, and the three strings start empty.
	 */
	public boolean parseCommandLine(String[] args) {
		shouldSimulateFailure 	= false;
		shouldSimulate 			= false;
		shouldDownloadUpdate 	= false;
		shouldCheckForUpdate 	= false;
		productID = "";
		currentVersion = "";
		pathToDownloadTo = "";
		
		if(!parseCheckForUpdate(args) && !parseCheckForDownload(args)) {
			return false;
		}
		else {
			parseCheckForSimulate(args);
		}
		
		return true;
	}
	
	private boolean parseCheckForUpdate(String[] args) {
		if(args.length < 3) {
			return false;
		}

		if(!args[0].equals("--check-for-update") && !args[0].equals("-c")) {
			return false;
		}
		// Set as soon as the first argument matches, so it stays true even when the version or ID
		// is then rejected.
		shouldCheckForUpdate = true;
		
		if(args[1].startsWith("-")) {
			return false;
		}
		
		currentVersion = args[1];
		
		// Check mode requires braces around the ID: "-c 2.1 {A1}" parses, while "-c 2.1 A1" is
		// rejected.
		if(args[2].startsWith("-") || !args[2].startsWith("{") || !args[2].endsWith("}")) {
			return false;
		}
		
		productID = args[2];
		
		return true;
	}

	/**
	 * Download mode needs no braces around the ID. An optional fourth argument must start with
	 * "/": "-d 2.1 {A1} /tmp/u.dmg" sets the path, and "tmp/u.dmg" fails. A fourth argument
	 * starting with "-", such as a simulate switch, leaves the path empty.
	 */
	private boolean parseCheckForDownload(String[] args) {
		if(args.length < 1) {
			return false;
		}
		
		if(!args[0].equals("--download-update") && !args[0].equals("-d")) {
			return false;
		}
		shouldDownloadUpdate = true;
		
		if(args.length < 2 || args[1].startsWith("-")) {
			return false;
		}
		
		currentVersion = args[1];
		
		if(args.length < 3 || args[2].startsWith("-")) {
			return false;
		}
		
		productID = args[2];
		
		if(args.length < 4 || args[3].startsWith("-")) {
			return true;
		}

		if(!args[3].startsWith("/")) {
			return false;
		}
		
		pathToDownloadTo = args[3];
		
		return true;
	}
	
	/**
	 * "--simulate-failure" and "--simulate-no-update" also set shouldSimulate because both start
	 * with "--simulate". Any other last argument sets all three flags to false.
	 */
	private void parseCheckForSimulate(String[] args) {
		int simulateIndex = args.length - 1;
		if(simulateIndex < 0) { // no arguments
			return;
		}
		
		shouldSimulate = args[simulateIndex].startsWith("--simulate");
		shouldSimulateFailure = args[simulateIndex].equals("--simulate-failure");
		shouldSimulateNoUpdate = args[simulateIndex].equals("--simulate-no-update");
	}
	
	/**
	 * Reads usage.txt, found relative to this class's package, line by line while the reader
	 * reports data ready. An IOException gives an empty string.
	 */
	public String getDocumentation() {
		try {
			InputStream documentationStream = 
				this.getClass().getResourceAsStream("usage.txt");
			
			BufferedReader reader = new BufferedReader(
					new InputStreamReader(documentationStream));
			
			StringBuffer documentation = new StringBuffer();
			while(reader.ready()) { 
				documentation.append(reader.readLine()+"\n"); 
			}
			reader.close();
			
			return documentation.toString();
		} 
		catch (IOException e) {
			System.err.println("Couldn't load resource 'usage.txt'");
		}
		
		return "";
	}

	public boolean getShouldSimulate() {
		return shouldSimulate;
	}

	public boolean getShouldSimulateFailure() {
		return shouldSimulateFailure;
	}

	public boolean getShouldSimulateNoUpdate() {
		return shouldSimulateNoUpdate;
	}

	public String getPathToDownloadTo() {
		return pathToDownloadTo;
	}

	public boolean getShouldDownloadUpdate() {
		return shouldDownloadUpdate;
	}

	public boolean getShouldCheckForUpdate() {
		return shouldCheckForUpdate;
	}

	public String getCurrentVersion() {
		return currentVersion;
	}

	public String getProductID() {
		return productID;
	}
}
