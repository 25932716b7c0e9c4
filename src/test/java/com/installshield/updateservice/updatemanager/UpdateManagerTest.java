/*
 * Runs the update manager against the catalog server at the fixture's url() and checks the files
 * it leaves behind. One test registers the product and writes a schedule through UpdateManagerAPI.
 * It then runs a single Scheduler pass by reflection and polls the central config and the log
 * until the download has finished. Another test checks that CommandListener accepts connections on
 * loopback but refuses them on another address of the host. A third test feeds
 * ScheduledTaskListener a download error and checks that the category status and the set of
 * running messages are cleared.
 */
package com.installshield.updateservice.updatemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.junit.Assume.assumeNotNull;

import com.installshield.updateservice.scheduler.Scheduler;

import isus.CatalogServerFixture;
import isus.USAgent;
import isus.shared.Util;

import java.io.File;
import java.lang.reflect.Method;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashSet;

import org.junit.Test;

public class UpdateManagerTest extends CatalogServerFixture
{
	// its one update (a shell script) is in the "Updates" category; its news is in "News"
	private static final String PRODUCT = "{11111111-2222-3333-4444-555555555555}";

	@Test
	public void aForcedRunDownloadsTheUpdateToTheTargetAndLogsIt() throws Exception
	{
		// The registration gives the product its version, language and server URL; the schedule
		// below refers only to the product code.
		new USAgent().register( PRODUCT, "2.0", "1033", url(), "Default" );
		File target = new File( tmp.getRoot(), "downloads" );
		UpdateManagerAPI api = new UpdateManagerAPI();
		api.openSchedule();
		api.addProduct( PRODUCT );
		api.setTarget( PRODUCT, target.getPath() );
		// weekly with no day chosen: due only when forced; download without installing
		api.addCategory( PRODUCT, "Updates" );
		api.enableAction( PRODUCT, "Updates", UpdateManagerAPI.ACT_RUN, false );
		api.closeSchedule( true );

		// one pass of the manager's loop, set up as UpdateManager sets it up for "<product>"
		File logFile = new File( tmp.getRoot(), "updatemanager.log" );
		SchedulerLog log = new SchedulerLog();
		log.setFile( logFile.getPath() );
		ScheduleReader reader = new ScheduleReader();
		// Without the forced product the weekly entry with no day is never due, and the pass would
		// leave the config and the log untouched.
		reader.setForceProduct( PRODUCT );
		reader.setLog( log );
		Scheduler scheduler = new Scheduler();
		// The reader and the log are set straight into the scheduler's fields, and both must be in
		// place before the pass runs.
		scheduler.reader = reader;
		scheduler.log = log;
		// The method is reached by reflection so the test can run exactly one pass and then
		// inspect its results.
		Method pass = Scheduler.class.getDeclaredMethod( "performScheduledTasks" );
		pass.setAccessible( true );
		pass.invoke( scheduler );

		// the download runs on; when it ends its listener clears the category's status
		File configFile = new File( Util.getCentralHome(), "config.xml" );
		String config = "";
		// Polls up to 200 times at 100 ms, about 20 s, because the download finishes on another
		// thread after the pass has returned.
		for ( int i = 0; i < 200 && !config.contains( "<updatestatus/>" ); i++ )
		{
			Thread.sleep( 100 );
			config = read( configFile );
		}
		assertTrue( config, config.contains( "<updatestatus/>" ) );
		// The pass must have replaced the zero lastCheck value with the time of this check.
		assertFalse( "the last check is recorded", config.contains( "<lastCheck>0</lastCheck>" ) );
		File update = new File( target, "update.sh" );
		// The downloaded script mentions installed.marker, so its text shows the right file
		// arrived, and the missing marker below shows it was not run.
		assertTrue( read( update ).contains( "installed.marker" ) );
		assertFalse( "not installed", new File( target, "installed.marker" ).exists() );
		String logged = read( logFile );
		assertTrue( logged, logged.contains( "Downloading Update to " + update.getAbsolutePath() ) );
		assertTrue( logged, logged.contains( "OnDownloadComplete" ) );
	}

	@Test
	public void theCommandPortTakesConnectionsOnTheLoopbackAddressOnly() throws Exception
	{
		// another address of this machine, as a remote host would reach it
		InetAddress other = null;
		// Keeps the last non-loopback, non-link-local address of any interface that is up;
		// assumeNotNull skips the test on a host with none.
		for ( NetworkInterface ni : Collections.list( NetworkInterface.getNetworkInterfaces() ) )
			for ( InetAddress a : Collections.list( ni.getInetAddresses() ) )
				if ( ni.isUp() && !a.isLoopbackAddress() && !a.isLinkLocalAddress() )
					other = a;
		assumeNotNull( other );
		// Binding port 0 yields a free port number, and closing the probe socket frees that port
		// for the static CommandListener.iPort.
		try ( ServerSocket free = new ServerSocket( 0 ) )
		{
			CommandListener.iPort = free.getLocalPort();
		}
		CommandListener listener = new CommandListener( "UpdateManagerCommandThread" );
		listener.setDaemon( true );
		listener.start();
		// Retries the loopback connection until the listener thread has bound the port: 101
		// attempts with 100 ms between them, and the last failure is rethrown.
		for ( int i = 0; ; i++ )
		{
			try ( Socket local = new Socket( "127.0.0.1", CommandListener.iPort ) )
			{
				break;
			}
			catch ( ConnectException e )
			{
				if ( i == 100 ) throw e;
				Thread.sleep( 100 );
			}
		}
		// A refused connection on the other address is the expected outcome; connecting at all
		// means the port is bound beyond loopback.
		try ( Socket remote = new Socket( other, CommandListener.iPort ) )
		{
			fail( "the command port answers on " + other );
		}
		catch ( ConnectException expected ) { }
	}

	@Test
	public void aFailedDownloadClearsTheStatusAndLetsTheMessageRunAgain() throws Exception
	{
		UpdateManagerAPI api = new UpdateManagerAPI();
		api.openSchedule();
		api.addProduct( PRODUCT );
		api.addCategory( PRODUCT, "Updates" );
		api.closeSchedule( true );
		SchedulerLog log = new SchedulerLog();
		log.setFile( new File( tmp.getRoot(), "updatemanager.log" ).getPath() );
		// The set holds the IDs of running messages; after the failed download "m1" must be gone
		// so the message can be run again.
		HashSet run = new HashSet( Collections.singleton( "m1" ) );
		ScheduledTaskListener events = new ScheduledTaskListener( PRODUCT, "Updates", "Update", log, "m1", run, false );
		events.OnDownloadBegin();
		events.OnDownloadError( "connection refused" );
		// The schedule is reopened so the status is read back from what the listener stored, not
		// from the earlier session.
		api.openSchedule();
		assertEquals( "", api.getUpdateStatus( PRODUCT, "Updates" ) );
		api.closeSchedule( false );
		assertFalse( run.contains( "m1" ) );
	}

	private static String read( File file ) throws Exception
	{
		// A missing file reads as empty text, so the polling loops and assertions can run before
		// the file exists; the bytes are decoded as UTF-8.
		return file.exists() ? new String( Files.readAllBytes( file.toPath() ), StandardCharsets.UTF_8 ) : "";
	}
}
