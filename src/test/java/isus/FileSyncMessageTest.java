package isus;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import catalogserver.CatalogServer;

import isus.shared.Util;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileSyncMessageTest
{
	// message 108 of this product is a file synchronisation (MediaType 10) with SDURL us-sync/templates
	private static final String PRODUCT = "{E5D5D9E8-178A-4312-B9C0-094442490497}";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private Path data;
	private CatalogServer server;
	private String userHome;
	private String tmpDir;

	@Before
	public void startServerAndUseTemporaryHomes() throws Exception
	{
		data = tmp.newFolder( "catalog-data" ).toPath();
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
		tmpDir = System.getProperty( "java.io.tmpdir" );
		System.setProperty( "user.home", tmp.newFolder( "user" ).getPath() );
		System.setProperty( "java.io.tmpdir", tmp.newFolder( "tmp" ).getPath() );
		Util.setCentralHome( tmp.newFolder( "central" ).getPath() );
	}

	@After
	public void stopServerAndRestoreHomes()
	{
		server.stop();
		System.setProperty( "user.home", userHome );
		System.setProperty( "java.io.tmpdir", tmpDir );
		Util.setCentralHome( "" );
		Util.setHome( "" );
	}

	@Test
	public void aMediaType10MessageIsSynchronisedIntoItsLocalSyncFolder() throws Exception
	{
		AgentEx agent = new AgentEx();
		agent.setProductBaseDir( tmp.newFolder( "product" ).getPath() );
		agent.Register( PRODUCT, "1.00", "1033" );
		agent.SetHost( PRODUCT, "http://127.0.0.1:" + server.getPort() + "/" );
		IMessages messages = agent.GetMessages( PRODUCT );
		IMessage sync = null;
		for ( int i = 0; i < messages.getlength(); i++ )
			if ( "108".equals( messages.item( i ).getMsgID() ) )
				sync = messages.item( i );
		assertNotNull( "message 108 retrieved", sync );

		List<String> events = new CopyOnWriteArrayList<>();
		CountDownLatch done = new CountDownLatch( 1 );
		sync.addUpdateListener( new IUpdateEvents()
		{
			public boolean OnDownloadBegin() { events.add( "begin" ); return true; }
			public boolean OnDownloadProgress( int read, int total, int rate ) { events.add( "progress" ); return true; }
			public boolean OnDownloadComplete() { events.add( "complete" ); done.countDown(); return true; }
			public boolean OnDownloadError( String error ) { events.add( "error " + error ); done.countDown(); return true; }
			public boolean OnInstallStart() { return true; }
			public boolean OnInstallEnd( int result ) { return true; }
		} );
		sync.DownloadAndInstall( true );
		assertTrue( "the download ended", done.await( 20, TimeUnit.SECONDS ) );

		assertEquals( "begin", events.get( 0 ) );
		assertTrue( events.toString(), events.contains( "progress" ) );
		assertEquals( "complete", events.get( events.size() - 1 ) );
		File synced = new File( System.getProperty( "java.io.tmpdir" ), "us-sync/templates/templates.txt" );
		assertArrayEquals( Files.readAllBytes( data.resolve( "files/templates.txt" ) ), Files.readAllBytes( synced.toPath() ) );
	}
}
