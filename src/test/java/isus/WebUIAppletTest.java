/*
 * Builds a fresh WebUIApplet for each test, feeds it catalog rows through AddMessageInfo and
 * SetMessageInfo, and watches two outputs. These are isComplete(), which the tests poll until it
 * leaves 0, and JSObject.CALLS, the list of page functions the applet called. The tests cover a
 * single DownloadAndExecute, a failed download, the queue run as download only and as download and
 * install, installing a file fetched by an earlier applet, and the rule set and exception list
 * calls.
 */
package isus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import isus.shared.UpdateServiceProperties;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.Callable;

import netscape.javascript.JSObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The WebUI applet as the page's script drives it, against the catalog server stand-in. */
public class WebUIAppletTest extends GuiFixture
{
	private WebUIApplet applet;

	@Before
	public void openThePage() throws Exception
	{
		// CALLS is static, so it is emptied before and after each test to keep one test's page
		// calls out of the next.
		JSObject.CALLS.clear();
		applet = new WebUIApplet();
		applet.InitializeEx( "", url(), "", tmpDir.getPath(), 0 );
	}

	@After
	public void forgetPageCalls()
	{
		JSObject.CALLS.clear();
	}

	/** AddMessageInfo and SetMessageInfo as the page passes a catalog row. */
	private void addMessage( int id, String file, String callout )
	{
		// An empty callout stays empty instead of becoming the bare server URL.
		applet.AddMessageInfo( id, P, url() + "files/" + file, callout.isEmpty() ? "" : url() + callout );
		applet.SetMessageInfo( id, 6, "1" );
		applet.SetMessageInfo( id, 15, "8" );
		applet.SetMessageInfo( id, 17, "1.00" );
		applet.SetMessageInfo( id, 20, "0" );
	}

	private static void waitFor( Callable<Boolean> done ) throws Exception
	{
		// Polls every 100 ms, up to 300 times (about 30 seconds), and returns quietly on timeout;
		// the assertions that follow report the failure.
		for ( int i = 0; i < 300 && !done.call(); i++ ) Thread.sleep( 100 );
	}

	/** Waits, as the page does, until isComplete() leaves 0. */
	private int completion() throws Exception
	{
		// The tests expect 6 here after a successful run and 3 after a failed download.
		waitFor( () -> applet.isComplete() != 0 );
		return applet.isComplete();
	}

	@Test
	public void downloadAndExecuteAndTheQueueCallThePageAndReportCompletion() throws Exception
	{
		addMessage( 101, "update.sh", "" );
		addMessage( 102, "minor-update.sh", "" );
		addMessage( 107, "minor-update.sh", "classes/catalogserver.RecordingCallout.jar" );
		addMessage( 199, "no-such-update.sh", "" );

		// one update: downloaded and run, no page function
		applet.DownloadAndExecute( P, "Critical update 1.01", 101, "", "" );
		assertEquals( 6, completion() );
		assertTrue( downloaded( "101", "installed.marker" ).exists() );
		assertEquals( Collections.emptyList(), JSObject.CALLS );

		// a file the server lacks: isComplete 3 and the page hears of the failed transfer
		applet.DownloadAndExecute( P, "Missing update", 199, "", "" );
		// The wait is on the page call and isComplete is read only once after it, so the code must
		// already be set when the page hears of the error.
		waitFor( () -> !JSObject.CALLS.isEmpty() );
		assertEquals( 3, applet.isComplete() );
		assertEquals( Arrays.asList( "jsOnDownloadInetError()" ), JSObject.CALLS );
		// Emptied so that the next step's assertion sees only its own calls.
		JSObject.CALLS.clear();

		// the queue, download only: one jsOnDownloadComplete per file, nothing run
		applet.AddFileEx( P, "", "Update with callout", 107, "", 1, true );
		applet.DownloadAll( false );
		waitFor( () -> !JSObject.CALLS.isEmpty() );
		assertEquals( 6, applet.isComplete() );
		assertEquals( Arrays.asList( "jsOnDownloadComplete()" ), JSObject.CALLS );
		assertTrue( downloaded( "107", "minor-update.sh" ).exists() );
		// The absent marker shows that DownloadAll(false) fetched the script without running it.
		assertFalse( downloaded( "107", "minor.marker" ).exists() );

		// the queue, download and install: 107 is already here, 102 is fetched, then both run
		applet.AddFileEx( P, "", "Optional update 1.0.2", 102, "", 2, true );
		applet.DownloadAndInstall( true );
		assertEquals( 6, completion() );
		assertTrue( downloaded( "102", "minor.marker" ).exists() );
		assertTrue( downloaded( "107", "minor.marker" ).exists() );
		// Two files run, yet a single jsOnDownloadComplete is expected for the whole queue.
		assertEquals( Arrays.asList( "jsOnDownloadComplete()" ), JSObject.CALLS );

		// the callout fetched by AddMessageInfo got the message's events
		String events = new String( Files.readAllBytes( new File( tmpDir, "callout-events.log" ).toPath() ),
			StandardCharsets.UTF_8 );
		// The callout named in row 107 must have logged the install end of that message into
		// tmpDir.
		assertTrue( events, events.contains( "OnInstallEnd 107" ) );
	}

	@Test
	public void aDownloadOnlyQueueCallsThePageOnceAllAreDownloaded() throws Exception
	{
		addMessage( 101, "update.sh", "" );
		addMessage( 102, "minor-update.sh", "" );
		applet.AddFileEx( P, "", "Critical update 1.01", 101, "", 1, true );
		applet.AddFileEx( P, "", "Optional update 1.0.2", 102, "", 2, true );
		applet.DownloadAll( false );
		waitFor( () -> !JSObject.CALLS.isEmpty() );
		assertTrue( downloaded( "101", "update.sh" ).exists() && downloaded( "102", "minor-update.sh" ).exists() );
		// The one-second pause gives a late second call time to arrive before the list is checked.
		Thread.sleep( 1000 ); // no second call follows
		assertEquals( Arrays.asList( "jsOnDownloadComplete()" ), JSObject.CALLS );
	}

	@Test
	public void anUpdateDownloadedOnAnEarlierPageIsInstalledFromTheQueue() throws Exception
	{
		addMessage( 102, "minor-update.sh", "" );
		applet.AddFileEx( P, "", "Optional update 1.0.2", 102, "", 1, true );
		applet.DownloadAll( false );
		waitFor( () -> !JSObject.CALLS.isEmpty() );

		// Calling openThePage again makes a new applet and clears CALLS, as a reloaded page would;
		// DownloadAndInstall then has to use what the first applet downloaded.
		openThePage();
		addMessage( 102, "minor-update.sh", "" );
		applet.AddFileEx( P, "", "Optional update 1.0.2", 102, "", 1, true );
		applet.DownloadAndInstall( true );
		assertEquals( 6, completion() );
		assertTrue( downloaded( "102", "minor.marker" ).exists() );
	}

	@Test
	public void ruleSetsAreEvaluatedOnTheServerAndTheExceptionListHidesAMessage() throws Exception
	{
		assertTrue( applet.Evaluate( P, "1", 104 ) );
		assertFalse( applet.Evaluate( P, "2", 105 ) );

		assertTrue( applet.EvaluateException( P, "103" ) );
		applet.AddMsgToExceptionList( P, "103", "0" );
		assertFalse( applet.EvaluateException( P, "103" ) );
		assertTrue( applet.EvaluateException( P, "102" ) );
		// Putting 103 on the exception list stores ExceptionMsg.103=TRUE in the product properties
		// under home.
		assertEquals( "TRUE", new UpdateServiceProperties( home.getPath(), P ).getProperty( "ExceptionMsg.103" ) );

		// Removing it makes 103 pass EvaluateException again.
		applet.RemoveMsgFromExceptionList( P, "103" );
		assertTrue( applet.EvaluateException( P, "103" ) );
	}
}
