/*
 * Tests UploadManager.UploadFile against the fixture's server and a raw socket server. The tests
 * cover PUT and POST, errors, custom headers and gzip compression. Every upload goes through the
 * five-argument helper. It registers a listener that turns each event into a string in the shared
 * events list. It then waits for the new upload threads and fails if any of them threw. Assertions
 * compare the event strings and the bytes the server received with the local file.
 */
package isus;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

import org.junit.Test;

/** UploadFile sends a file by PUT or POST and reports the upload events. */
public class UploadManagerTest extends GuiFixture
{
	/**
	 * Events arrive on the upload threads and are read on the test thread, so a concurrent list is
	 * used. The list keeps growing across all uploads in one test.
	 */
	private final List<String> events = new CopyOnWriteArrayList<>();

	@Test
	public void putAndPostStoreTheFileAndReportItsProgress() throws Exception
	{
		byte[] content = new byte[25000];
		// A fixed seed gives the same 25000 bytes on every run.
		new Random( 6 ).nextBytes( content );
		File local = new File( tmp.getRoot(), "report.bin" );
		Files.write( local.toPath(), content );

		upload( local.getPath(), url() + "files/put/report.bin", true );
		// Progress comes in 10240-byte reads, with the percentage truncated. 10240/25000 is 40.96,
		// giving 40. 20480/25000 is 81.92, giving 81. The last 4520 bytes reach 100.
		assertEquals( "[begin, 10240 40% of 25000, 10240 81% of 25000, 4520 100% of 25000, complete]", events.toString() );
		assertArrayEquals( content, Files.readAllBytes( new File( data, "files/put/report.bin" ).toPath() ) );
		upload( local.getPath(), url() + "files/post/report.bin", false );
		// The PUT left events 0 to 4. The POST adds begin at 5 and three progress events at 6 to
		// 8, so complete is at index 9.
		assertEquals( "complete", events.get( 9 ) );
		assertArrayEquals( content, Files.readAllBytes( new File( data, "files/post/report.bin" ).toPath() ) );
	}

	@Test
	public void aRefusedConnectionAMissingFileOrAnHttpErrorIsReportedOnce() throws Exception
	{
		int port;
		// Binding port 0 and closing the socket again leaves a port with no listener, so the
		// connection is refused.
		try ( ServerSocket s = new ServerSocket( 0 ) ) { port = s.getLocalPort(); }
		String file = new File( data, "files/update.sh" ).getPath();
		upload( file, "http://127.0.0.1:" + port + "/x", true );
		upload( new File( tmp.getRoot(), "missing.bin" ).getPath(), url() + "files/x", true );
		upload( file, url() + "../outside", false );
		// The refused connection and the missing file each give begin and one error, at indices 0
		// to 3. The third upload adds begin, one progress event and its 400 error, which lands at
		// index 6.
		assertEquals( events.toString(), 7, events.size() ); // per upload: begin, then (progress and) one error
		assertTrue( events.toString(), events.get( 1 ).equals( "error Connection refused" )
			&& events.get( 3 ).contains( "missing.bin" ) && events.get( 6 ).contains( "400" ) );
	}

	@Test
	public void anAddressThatIsNoUrlIsReportedAsAnError() throws Exception
	{
		upload( new File( data, "files/update.sh" ).getPath(), "files/x", true );
		// No begin event is recorded. A malformed address fails before OnUploadBegin, with the "no
		// protocol" message of java.net.URL.
		assertEquals( "[error no protocol: files/x]", events.toString() );
	}

	@Test
	public void theHeadersAreSentAndCompressionGzipsTheBody() throws Exception
	{
		List<String> request = new CopyOnWriteArrayList<>();
		byte[] body;
		try ( ServerSocket server = new ServerSocket( 0, 5, InetAddress.getLoopbackAddress() ) )
		{
			FutureTask<byte[]> received = new FutureTask<>( () -> {
				try ( Socket s = server.accept() )
				{
					DataInputStream in = new DataInputStream( s.getInputStream() );
					// Header lines are read until the blank line that ends them, and each line is
					// recorded for the later containsAll check.
					for ( String l; ( l = in.readLine() ) != null && !l.isEmpty(); ) request.add( l );
					// The body size comes from the Content-Length header. substring(16) skips the
					// 16 characters of "Content-Length: ".
					byte[] b = new byte[Integer.parseInt( request.stream().filter( l -> l.startsWith( "Content-Length: " ) ).findFirst().get().substring( 16 ) )];
					in.readFully( b );
					// A minimal HTTP/1.0 success response with an empty body lets the upload
					// finish with complete.
					s.getOutputStream().write( "HTTP/1.0 200 OK\r\nContent-Length: 0\r\n\r\n".getBytes() );
					return b;
				}
			} );
			new Thread( received ).start();
			// Two headers are passed as one CRLF-separated string. The request must carry them as
			// two separate header lines.
			upload( new File( data, "files/update.sh" ).getPath(), "http://127.0.0.1:" + server.getLocalPort() + "/up", true, "X-Report: 6\r\nX-Site: a:b", true );
			body = received.get( 30, TimeUnit.SECONDS );
		}
		assertEquals( "complete", events.get( events.size() - 1 ) );
		assertTrue( request.toString(), request.containsAll( Arrays.asList( "X-Report: 6", "X-Site: a:b", "Content-Encoding: gzip" ) ) );
		// The body is gunzipped and compared with the file, which shows it was sent
		// gzip-compressed.
		assertArrayEquals( Files.readAllBytes( new File( data, "files/update.sh" ).toPath() ),
			new GZIPInputStream( new ByteArrayInputStream( body ) ).readAllBytes() );
	}

	private void upload( String file, String remote, boolean put ) throws Exception
	{
		// The three-argument form sends without compression and without extra headers.
		upload( file, remote, false, null, put );
	}

	/** UploadFile, waiting for its thread; an exception escaping that thread fails the test. */
	private void upload( String file, String remote, boolean compress, String headers, boolean put ) throws Exception
	{
		UploadManager um = new UploadManager();
		um.addUploadListener( new IUploadEvents()
		{
			public boolean OnUploadBegin() { return events.add( "begin" ); }
			public boolean OnUploadProgress( int read, int progress, long total ) { return events.add( read + " " + progress + "% of " + total ); }
			public boolean OnUploadComplete() { return events.add( "complete" ); }
			public boolean OnUploadError( String error ) { return events.add( "error " + error ); }
		} );
		List<Throwable> thrown = new CopyOnWriteArrayList<>();
		Thread.UncaughtExceptionHandler saved = Thread.getDefaultUncaughtExceptionHandler();
		// UploadFile works on its own thread, so exceptions escaping that thread are collected
		// through the default handler.
		Thread.setDefaultUncaughtExceptionHandler( ( t, e ) -> thrown.add( e ) );
		try
		{
			Set<Thread> before = Thread.getAllStackTraces().keySet();
			um.UploadFile( file, remote, compress, headers, put );
			// Threads that are new since the snapshot and carry the default "Thread-" name are
			// joined, for up to 30 seconds each, before the events are checked.
			for ( Thread t : Thread.getAllStackTraces().keySet() ) if ( !before.contains( t ) && t.getName().startsWith( "Thread-" ) ) t.join( 30000 );
		}
		finally
		{
			// The previous handler is restored even when UploadFile throws.
			Thread.setDefaultUncaughtExceptionHandler( saved );
		}
		// An empty list prints as "[]". Any exception that escaped makes the message show what was
		// thrown.
		assertEquals( "[]", thrown.toString() );
	}
}
