package com.installshield.updateservice.updatemanager;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import catalogserver.CatalogServer;

import com.installshield.updateservice.scheduler.Scheduler;

import isus.USAgent;
import isus.shared.Util;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UpdateManagerTest
{
	// its one update (a shell script) is in the "Updates" category; its news is in "News"
	private static final String PRODUCT = "{11111111-2222-3333-4444-555555555555}";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private String userHome;
	private CatalogServer server;

	@Before
	public void startServerAndUseTemporaryHomes() throws Exception
	{
		Path data = tmp.newFolder( "catalog-data" ).toPath();
		Path stubs = new File( "stubs/catalog-data" ).toPath();
		try ( Stream<Path> files = Files.walk( stubs ) )
		{
			for ( Path p : (Iterable<Path>)files::iterator )
				if ( !p.equals( stubs ) )
					Files.copy( p, data.resolve( stubs.relativize( p ).toString() ) );
		}
		server = new CatalogServer( 0, data.toFile() );
		server.start();
		userHome = System.getProperty( "user.home" );
		System.setProperty( "user.home", tmp.newFolder( "user" ).getPath() );
		Util.setCentralHome( tmp.newFolder( "central" ).getPath() );
		Util.setHome( tmp.newFolder( "product" ).getPath() );
	}

	@After
	public void stopServerAndRestoreHomes()
	{
		server.stop();
		System.setProperty( "user.home", userHome );
		Util.setCentralHome( "" );
		Util.setHome( "" );
	}

	@Test
	public void aForcedRunDownloadsTheUpdateToTheTargetAndLogsIt() throws Exception
	{
		new USAgent().register( PRODUCT, "2.0", "1033", "http://127.0.0.1:" + server.getPort() + "/", "Default" );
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
		reader.setForceProduct( PRODUCT );
		reader.setLog( log );
		Scheduler scheduler = new Scheduler();
		scheduler.reader = reader;
		scheduler.log = log;
		Method pass = Scheduler.class.getDeclaredMethod( "performScheduledTasks" );
		pass.setAccessible( true );
		pass.invoke( scheduler );

		// the download runs on; when it ends its listener clears the category's status
		File configFile = new File( Util.getCentralHome(), "config.xml" );
		String config = "";
		for ( int i = 0; i < 200 && !config.contains( "<updatestatus/>" ); i++ )
		{
			Thread.sleep( 100 );
			config = read( configFile );
		}
		assertTrue( config, config.contains( "<updatestatus/>" ) );
		assertFalse( "the last check is recorded", config.contains( "<lastCheck>0</lastCheck>" ) );
		File update = new File( target, "update.sh" );
		assertTrue( read( update ).contains( "installed.marker" ) );
		assertFalse( "not installed", new File( target, "installed.marker" ).exists() );
		String logged = read( logFile );
		assertTrue( logged, logged.contains( "Downloading Update to " + update.getAbsolutePath() ) );
		assertTrue( logged, logged.contains( "OnDownloadComplete" ) );
	}

	private static String read( File file ) throws Exception
	{
		return file.exists() ? new String( Files.readAllBytes( file.toPath() ), StandardCharsets.UTF_8 ) : "";
	}
}
