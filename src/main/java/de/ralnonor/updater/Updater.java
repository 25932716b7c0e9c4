/*
 * Checks for or downloads a product update through the USAgent update service and reports the
 * outcome through process exit codes and stdout lines. main parses the arguments, then either runs
 * a simulation that fakes outcomes and progress output, or registers the agent, connects, fetches
 * the notification list and acts on its first entry. The server address comes from an optional
 * properties file, falling back to a fixed URL. During a real download, a listener prints progress
 * percentages and ends the process when the download completes or fails.
 */
package de.ralnonor.updater;

import isus.INotification;
import isus.INotificationCollection;
import isus.IUpdateEvents;
import isus.NotificationProperty;
import isus.USAgent;
import isus.UpdateServiceException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.Properties;

public class Updater {
	
	/**
	 * Exit statuses for callers: 0 means success, -1 means no update and -2 means failure. On
	 * POSIX systems a caller sees these modulo 256, so -1 arrives as 255 and -2 as 254.
	 */
	final static int EXIT_SUCCESS			=  0;
	final static int EXIT_NO_UPDATE			= -1;
	final static int EXIT_FAILURE			= -2;

	public static void main(String[] args) {
		Updater updater = new Updater();
		
		// printUsage ends the process, so bad arguments never reach simulation or the agent.
		if(!updater.commandLineParser.parseCommandLine(args)) {
			printUsage(args, updater.commandLineParser);		
		}
		
		if(updater.commandLineParser.getShouldSimulate()) {
			updater.simulate();
		} 
		else {
			updater.runUpdateAgent();
		}
	}

	private static void printUsage(String[] args, CommandLineParser commandLineParser) {
		System.err.println("Bad command line arguments: " + Arrays.toString(args));
		System.err.println();
		System.err.println(commandLineParser.getDocumentation());
		System.exit(EXIT_FAILURE);
	}

	CommandLineParser commandLineParser = new CommandLineParser();
	private USAgent updateAgent;
	private String productCode;
	private String currentVersion;
	
	/**
	 * Mimics the real stdout protocol without a server: first the download path, then progress
	 * numbers. The loop prints 1.0, 3.34, 5.68 and so on up to about 99.28 before the final 100.0.
	 * With simulated failure it stops once i passes 50, at about 50.14, so roughly 47.8 is the
	 * last value printed. If neither check nor download is requested, this returns and main ends
	 * normally with status 0.
	 */
	private void simulate() {
		if(commandLineParser.getShouldCheckForUpdate()) {
			if(commandLineParser.getShouldSimulateFailure()) {
				errorExit(EXIT_FAILURE, "simulation: server unreachable");
			}
			else if(commandLineParser.getShouldSimulateNoUpdate()) {
				errorExit(EXIT_NO_UPDATE, "simulation: no update available");
			}
			else {
				System.exit(EXIT_SUCCESS);
			}
		}
		else if(commandLineParser.getShouldDownloadUpdate()) {
			
			if(commandLineParser.getShouldSimulateNoUpdate()) {
				errorExit(EXIT_NO_UPDATE, "simulation: no update available");
			}
			
			// An empty path means no target was given, so a placeholder path stands in for the
			// path downloadUpdate would derive.
			if("".equals(commandLineParser.getPathToDownloadTo())) {
				System.out.println("/tmp/somepath/somefile.dmg");
			}
			else {
				System.out.println(commandLineParser.getPathToDownloadTo());
			}
			System.out.flush();
			
			System.out.println(0.0);
			for(float i = 1.0F; i <= 100.0F; i += 2.34) {
				if(i > 50 && commandLineParser.getShouldSimulateFailure()) {
					errorExit(EXIT_FAILURE, "simulation: download failed");
				}				
				System.out.println(i);
				System.out.flush();
			}
			System.out.println(100.0);
			System.out.flush();
			
			System.exit(EXIT_SUCCESS);
		}
	}

	/**
	 * Uses the UpdateServer key of /FCTest.properties when the file exists and contains it, and
	 * otherwise uses the default URL. A failed load only prints the stack trace; the empty
	 * Properties then lacks the key, so the default is used.
	 */
	private String getUpdateServer() {
		String uriString = "http://update-server.example/";
		File properties = new File("/FCTest.properties");

		if(!properties.exists()) {
			return uriString;
		}
		
		Properties fcTestProperties = new Properties();
		try {
			fcTestProperties.load(new FileInputStream(properties));
		} catch (FileNotFoundException ignored) {
			ignored.printStackTrace();
		} catch (IOException ignored) {
			ignored.printStackTrace();
		}
		
		if(!fcTestProperties.containsKey("UpdateServer")) {
			return uriString;
		}
		
		uriString = fcTestProperties.getProperty("UpdateServer");
		return uriString;
	}
	
	/**
	 * Must run before connectToServer and getAvailableUpdates, because both use updateAgent and
	 * productCode set here. The system temp directory serves as both the central home and the
	 * product base directory.
	 */
	private void initializeAgent() {
		productCode     = commandLineParser.getProductID();
		currentVersion  = commandLineParser.getCurrentVersion();
		String windowsLanguageCode = "1033";
		String instance = "Default";
		String updateServer = getUpdateServer();
		System.err.println("Using UpdateServer: " + updateServer);
		updateAgent = new USAgent();
		updateAgent.setCentralHome(System.getProperty("java.io.tmpdir"));
		updateAgent.setProductBaseDir(System.getProperty("java.io.tmpdir"));
		updateAgent.register(
				productCode, currentVersion, windowsLanguageCode, 
				updateServer, instance);
	}
	
	public void runUpdateAgent() {
		initializeAgent();
		connectToServer();
		INotificationCollection notifications = getAvailableUpdates();
		
		// Order of checks: an empty list exits with -1 in either mode, check mode exits with 0,
		// and only download mode acts on the first notification.
		if(notifications.getCount() < 1) {
			System.exit(EXIT_NO_UPDATE);
		} else if (commandLineParser.getShouldCheckForUpdate()) {
			System.exit(EXIT_SUCCESS);
		} else if(commandLineParser.getShouldDownloadUpdate()) {
			downloadUpdate(notifications.item(0));
		}
		
		// Reached after downloadUpdate returns without the listener exiting, or when neither mode
		// flag is set. Only item 0 is ever downloaded; the rest are just logged to stderr.
		if(notifications.getCount() > 1) {
			System.err.println("Got more than one update, ignoring these:");
			for(int i=1; i < notifications.getCount(); i++) {
				INotification currentNotification = notifications.item(i);
				logUpdateNotification(currentNotification);
			}
			return;
		}
	}

	private INotificationCollection getAvailableUpdates() {
		INotificationCollection notifications = null;
		try {
			notifications = updateAgent.getNotificationCollection(productCode);
		} catch (UpdateServiceException e) {
			// errorExit terminates the process, so the null initial value is never returned from
			// this path.
			errorExit(EXIT_FAILURE, "Couldn't download update list");
		}
		return notifications;
	}
	
	private void connectToServer() {
		if(!updateAgent.isConnectedToNotificationServer(productCode)) {
			errorExit(EXIT_FAILURE, "Couldn't reach update server");
		}
	}
	
	private void logUpdateNotification(INotification aNotification) {
		System.err.println(aNotification.getProperty(NotificationProperty.NP_TITLE));
		System.err.println(aNotification.getProperty(NotificationProperty.NP_CATEGORY));
		System.err.println(aNotification.getProperty(NotificationProperty.NP_DOWNLOAD_URL));
		System.err.println(aNotification.getProperty(NotificationProperty.NP_ADDITIONAL_INFO_URL));
	}
	
	private static void errorExit(int exitCode, String errorMessage) {
		System.err.println(errorMessage);
		System.exit(exitCode);
	}

	private void downloadUpdate(INotification anUpdateNotification) {
		try {
			anUpdateNotification.addUpdateListener(new UpdateEventListener());
			String temp = System.getProperty("java.io.tmpdir");
			URL notificationURL = 
				new URL(
						anUpdateNotification.getProperty(
								NotificationProperty.NP_DOWNLOAD_URL));
			
			String filename = "".equals(commandLineParser.getPathToDownloadTo()) ?
				new File(temp, notificationURL.getFile()).getCanonicalPath() : commandLineParser.getPathToDownloadTo();
			
			System.out.println(filename);
			anUpdateNotification.download(filename, true);
		} catch (MalformedURLException e) {
			errorExit(EXIT_FAILURE, "Could not extract download URL from notification.");
		} catch (IOException e) {
			errorExit(EXIT_FAILURE, "Could not create download path");
		}
	}
	
	/**
	 * Progress percentages go to stdout. Completion exits with 0 and a download error exits with
	 * -2, so the return statements after those exits never run.
	 */
	private class UpdateEventListener implements IUpdateEvents {
		public boolean OnInstallEnd(int returnCode) {
			return true;
		}

		public boolean OnInstallStart() {
			return true;
		}

		public boolean OnDownloadBegin() {
			return true;
		}

		public boolean OnDownloadProgress(int percent, int size, int rate) {
			System.out.println(percent);
			return true;
		}

		public boolean OnDownloadComplete() {
			System.exit(EXIT_SUCCESS);
			return true;
		}

		public boolean OnDownloadError(String errorText) {
			errorExit(EXIT_FAILURE, "OnDownloadError(): " + errorText);
			return false;
		}
	}
}
