/*
 * Registers an agent for P with a fresh product folder, points it at the catalog server fixture
 * and picks message 108 from the messages returned. The message is then downloaded and installed
 * with a listener that records the download callbacks. The test expects begin first, at least one
 * progress event, complete last, and a synced file equal byte for byte to the one the server
 * serves.
 */
package isus;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/** Message 108 of product P is a file synchronisation (MediaType 10) with SDURL us-sync/templates. */
public class FileSyncMessageTest extends CatalogServerFixture
{
	@Test
	public void aMediaType10MessageIsSynchronisedIntoItsLocalSyncFolder() throws Exception
	{
		AgentEx agent = new AgentEx();
		agent.setProductBaseDir( tmp.newFolder( "product" ).getPath() );
		agent.Register( P, "1.00", "1033" );
		agent.SetHost( P, url() );
		IMessages messages = agent.GetMessages( P );
		IMessage sync = null;
		// Keeps the last message whose ID is 108; if none matches, sync stays null and the next
		// assertion fails.
		for ( int i = 0; i < messages.getlength(); i++ )
			if ( "108".equals( messages.item( i ).getMsgID() ) )
				sync = messages.item( i );
		assertNotNull( "message 108 retrieved", sync );

		List<String> events = new CopyOnWriteArrayList<>();
		// A count of one lets either complete or error end the wait, so a failed download reaches
		// the assertions below instead of waiting out the full 20 seconds.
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
		// The synced copy is looked for under the JVM's temporary directory, not under the product
		// folder set above.
		File synced = new File( System.getProperty( "java.io.tmpdir" ), "us-sync/templates/templates.txt" );
		assertArrayEquals( Files.readAllBytes( new File( data, "files/templates.txt" ).toPath() ), Files.readAllBytes( synced.toPath() ) );
	}
}
