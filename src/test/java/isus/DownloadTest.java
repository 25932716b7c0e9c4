/*
 * Runs DownloadManager.Download on a background task with a recorder listener. The recorder's
 * progress callback waits on a latch, holding the download mid-way while the test cancels it
 * through the Progress window and its confirmation box. Partial files dated like the server's file
 * bring up ResumeDownloadDialog. The answer there, or the ResumePartialDownloadPrompt entry in the
 * central update.ini, decides whether the download restarts, stops or appends the rest. Small
 * loopback servers record request heads to check Range, Proxy-Authorization and connection
 * closing. Message.Install is run on a jar, a plain script with a command line, an executable
 * script and a launcher.
 */
package isus;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import isus.shared.ConfigurationManager;
import isus.shared.UpdateServiceProperties;
import isus.util.Progress;
import isus.util.ResumeDownloadDialog;

import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.PosixFilePermission;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import javax.swing.SwingUtilities;

import org.junit.Test;

/** Downloads with the progress window, cancel and resume, and the ways an update is installed. */
public class DownloadTest extends GuiFixture
{
	/**
	 * Written by the download thread and read by the test thread, hence a copy-on-write list.
	 */
	private final List<String> events = new CopyOnWriteArrayList<>();
	/**
	 * One count. Tests that need no pause count it down before starting, so the progress callback
	 * passes at once.
	 */
	private final CountDownLatch cancelPressed = new CountDownLatch( 1 );
	/**
	 * Epoch milliseconds with no fraction of a second. It dates both part(name) and the
	 * Last-Modified header of found(), so the two match exactly.
	 */
	private static final long MODIFIED = 1600000000000L;

	/** Records the events; holds the download at its first progress until Cancel was pressed. */
	private final IDownloadEvents recorder = new IDownloadEvents()
	{
		// List.add always returns true here, so begin and complete never cancel the download.
		public boolean OnDownloadBegin() { return events.add( "begin" ); }
		public boolean OnDownloadComplete() { return events.add( "complete" ); }
		public boolean OnDownloadError( String error ) { return events.add( error ); }
		public boolean OnDownloadProgress( int percent, int total, int rate )
		{
			// Blocks the download thread at its first progress call until countDown; later calls
			// pass straight through. The interrupt flag is restored if the wait is interrupted.
			try { cancelPressed.await(); } catch ( InterruptedException e ) { Thread.currentThread().interrupt(); }
			// Always true, so a cancel can only come from the window.
			return true;
		}
	};

	@Test
	public void cancelInTheProgressWindowKeepsThePartAndResumeFetchesTheRest() throws Exception
	{
		// 100 KB, so the download is still running when it reaches the held progress call.
		byte[] content = serve();
		File local = new File( tmpDir, "big.bin" );
		FutureTask<Void> download = download( local );
		Progress progress = showing( Progress.class, "Downloading Update" );
		waitFor( () -> events.contains( "begin" ) ); // the window is ready for Cancel once the download began
		pressLater( progress, "Cancel" );
		// Cancel asks for confirmation before the download stops.
		press( showing( Window.class, "Are you sure you want to cancel the download?" ), "OK" );
		waitFor( () -> !progress.isShowing() ); // cancelled, then closed
		// Released only after the window closed, so the held callback returns into a download that
		// is already cancelled.
		cancelPressed.countDown();
		download.get();
		assertEquals( Arrays.asList( "begin", "Download Cancelled" ), events );
		// The part received before the cancel stays on disk.
		assertTrue( local.length() < content.length );

		events.clear();
		download = download( local );
		ResumeDownloadDialog prompt = showing( ResumeDownloadDialog.class, "Part of this file has already been downloaded." );
		// Ticks the checkbox; the choice outlives this download.
		press( prompt, "Don't ask again" );
		press( prompt, "Resume" );
		download.get();
		assertEquals( Arrays.asList( "begin", "complete" ), events );
		assertArrayEquals( "only the rest was appended", content, Files.readAllBytes( local.toPath() ) );
		// The ticked box is stored in the central update.ini. The third download in the next test
		// shows that this entry skips the prompt.
		assertTrue( Files.readString( centralIni() ).contains( "ResumePartialDownloadPrompt=YES" ) );
	}

	@Test
	public void closingTheProgressWindowCancelsLikeItsCancelButton() throws Exception
	{
		serve();
		FutureTask<Void> download = download( new File( tmpDir, "big.bin" ) );
		Progress progress = showing( Progress.class, "Downloading Update" );
		waitFor( () -> events.contains( "begin" ) );
		// A WINDOW_CLOSING event dispatched on the event thread acts like the close button of the
		// window.
		SwingUtilities.invokeLater( () -> progress.dispatchEvent( new WindowEvent( progress, WindowEvent.WINDOW_CLOSING ) ) );
		press( showing( Window.class, "Are you sure you want to cancel the download?" ), "OK" );
		// Disposed, not merely hidden.
		waitFor( () -> !progress.isDisplayable() );
		cancelPressed.countDown();
		download.get();
		assertEquals( Arrays.asList( "begin", "Download Cancelled" ), events );
	}

	@Test
	public void aPartLeftOverIsRestartedOrKeptAsTheUserOrUpdateIniSays() throws Exception
	{
		cancelPressed.countDown();
		byte[] content = serve();
		// The left-over part has the server file's date, which is what makes the download treat it
		// as resumable.
		File local = part();
		FutureTask<Void> download = download( local );
		press( showing( ResumeDownloadDialog.class, "Part of this file" ), "Start again" );
		download.get();
		assertArrayEquals( content, Files.readAllBytes( local.toPath() ) );

		part();
		download = download( local );
		// Cancel in the resume prompt asks the same confirmation as the progress window.
		press( showing( ResumeDownloadDialog.class, "Part of this file" ), "Cancel" );
		press( showing( Window.class, "Are you sure you want to cancel the download?" ), "OK" );
		download.get();
		// The part is left untouched.
		assertEquals( 100, local.length() );

		Files.writeString( centralIni(), "ResumePartialDownloadPrompt=YES\n[Other]\n", StandardOpenOption.APPEND );
		download( local ).get(); // no prompt: resumed
		byte[] resumed = content.clone();
		// The first 100 bytes are the part's zeros and the rest comes from byte 100 on. That shows
		// the rest was appended, not the file fetched again.
		Arrays.fill( resumed, 0, 100, (byte) 0 ); // the part's zeros, then the rest
		assertArrayEquals( resumed, Files.readAllBytes( local.toPath() ) );
		// Three downloads ran, but the one cancelled in the prompt recorded no events.
		assertEquals( Arrays.asList( "begin", "complete", "begin", "complete" ), events );
	}

	@Test
	public void aResumeFromAServerThatIgnoresTheRangeWritesTheWholeFileAfresh() throws Exception
	{
		byte[] content = new byte[1000];
		new Random( 1 ).nextBytes( content );
		List<String> heads = new CopyOnWriteArrayList<>();
		File local = part( "whole.bin" );
		// Every connection gets the full 1000 bytes with status 200, whatever range it asks for.
		try ( ServerSocket server = answering( heads, found( content ) ) )
		{
			new DownloadManager().Download( "Update", "http://127.0.0.1:" + server.getLocalPort() + "/whole.bin", local.getPath(), true );
			// The download makes two requests; the second one is the resume.
			waitFor( () -> heads.size() == 2 );
		}
		// The resume asks from byte 100, the length of the part.
		assertTrue( heads.get( 1 ), heads.get( 1 ).contains( "Range: bytes=100-" ) );
		// The reply ignored the range, so the file must equal the content alone rather than the
		// part followed by the content.
		assertArrayEquals( content, Files.readAllBytes( local.toPath() ) );
	}

	@Test
	public void theRangedRequestOfAResumeGoesThroughTheProxyWithItsCredentials() throws Exception
	{
		List<String> heads = new CopyOnWriteArrayList<>();
		File local = part( "whole.bin" );
		try ( ServerSocket proxy = answering( heads, found( new byte[1000] ) ) )
		{
			UpdateServiceProperties props = new UpdateServiceProperties( home.getPath(), P );
			for ( String[] kv : new String[][] { { "UseProxy", "1" }, { "ProxyServer", "127.0.0.1" },
				{ "ProxyPort", "" + proxy.getLocalPort() }, { "ProxyAuthentication", "1" },
				{ "ProxyUserName", "joe" }, { "ProxyPassword", "s3cret" } } ) props.setProperty( kv[0], kv[1] );
			DownloadManager dm = new DownloadManager();
			// Only this DownloadManager gets the proxy, built from P's stored proxy properties.
			dm.setProxy( new ProxyInfo( props ) );
			dm.Download( "Update", "http://catalog.invalid/whole.bin", local.getPath(), true ); // loopback hosts bypass a proxy
			waitFor( () -> heads.size() == 2 );
		}
		// Both requests, including the ranged resume, go through the proxy with credentials.
		for ( String head : heads ) assertTrue( head, head.contains( "Proxy-Authorization: Basic " ) );
	}

	@Test
	public void aReadinessCheckClosesItsConnectionAndAFailedSilentDownloadItsFile() throws Exception
	{
		List<String> heads = new CopyOnWriteArrayList<>();
		File local = new File( tmpDir, "broken.bin" );
		// The first connection gets a complete 10-byte file. Every later one gets a chunked body
		// that ends after one 10-byte chunk with no final chunk.
		try ( ServerSocket server = answering( heads, found( new byte[10] ),
			"HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\nA\r\n0123456789\r\n".getBytes() ) ) // then cut off
		{
			String url = "http://127.0.0.1:" + server.getLocalPort() + "/broken.bin";
			// The readiness check takes the first connection. The head recorded for it must end in
			// closed, which means the client closed it after the server half-closed its side.
			assertFalse( new DownloadManager().IsReadyToPresent( url, local.getPath() ) );
			waitFor( () -> heads.size() == 1 );
			assertTrue( heads.get( 0 ), heads.get( 0 ).endsWith( "closed" ) );
			new DownloadManager().Download( "Update", url, local.getPath(), true );
		}
		assertTrue( local.exists() );
		// On Linux, /proc/self/fd lists this process's open descriptors as links. None resolving
		// to the file shows that Download closed it after the cut-off reply.
		for ( File fd : new File( "/proc/self/fd" ).listFiles() ) assertFalse( local.getCanonicalPath().equals( fd.getCanonicalPath() ) );
	}

	/** 100 zero bytes of a broken download, dated like the files found(). */
	private File part( String name ) throws Exception
	{
		// 100 NUL characters, written under the given name in tmpDir.
		File local = write( new File( tmpDir, name ), new String( new byte[100] ) );
		local.setLastModified( MODIFIED );
		return local;
	}

	/** A whole file as an HTTP/1.0 server sends it, with no regard to a range asked for. */
	private static byte[] found( byte[] content )
	{
		// RFC 1123 dates carry whole seconds. MODIFIED has no milliseconds, so the header and the
		// part's date agree exactly.
		String head = "HTTP/1.0 200 OK\r\nContent-Length: " + content.length + "\r\nLast-Modified: "
			+ DateTimeFormatter.RFC_1123_DATE_TIME.format( Instant.ofEpochMilli( MODIFIED ).atZone( ZoneOffset.UTC ) ) + "\r\n\r\n";
		// The head is ASCII, so its length in characters equals its byte count. The array is sized
		// for the head plus the content, and arraycopy then fills the zeros after the head.
		byte[] reply = Arrays.copyOf( head.getBytes(), head.length() + content.length );
		System.arraycopy( content, 0, reply, head.length(), content.length );
		return reply;
	}

	/**
	 * A loopback server whose n-th connection gets the n-th reply (the last one for the rest); each
	 * request head is kept, with "closed" added once the client closed the connection.
	 */
	private static ServerSocket answering( List<String> heads, byte[]... replies ) throws Exception
	{
		// Loopback only, with a backlog of 5, on a free port.
		ServerSocket server = new ServerSocket( 0, 5, InetAddress.getLoopbackAddress() );
		Thread t = new Thread( () -> {
			// Runs until the server socket is closed. accept then throws, and the catch records
			// nothing because the socket is closed.
			for ( int n = 0; !server.isClosed(); n++ )
			{
				try ( Socket s = server.accept() )
				{
					BufferedReader in = new BufferedReader( new InputStreamReader( s.getInputStream() ) );
					StringBuilder head = new StringBuilder();
					for ( String l; ( l = in.readLine() ) != null && !l.isEmpty(); ) head.append( l ).append( '\n' );
					// Math.min gives the last reply to every connection beyond the list. With two
					// replies, connection 0 gets the first and connections 1, 2 and on get the
					// second.
					s.getOutputStream().write( replies[Math.min( n, replies.length - 1 )] );
					// Half-closing ends the reply, which also cuts the chunked reply off mid-body.
					s.shutdownOutput();
					// in.read then waits up to 3 seconds. -1 records closed and a byte records
					// open; if the client sends nothing and keeps the connection, the timeout
					// lands in the catch and the exception text is recorded instead.
					s.setSoTimeout( 3000 );
					heads.add( head + ( in.read() == -1 ? "closed" : "open" ) );
				}
				catch ( Exception e ) { if ( !server.isClosed() ) heads.add( e.toString() ); }
			}
		} );
		// Daemon, so a thread still blocked in accept cannot keep the JVM alive.
		t.setDaemon( true );
		t.start();
		return server;
	}

	@Test
	public void installRunsJarsCommandLinesTheLauncherAndOtherFiles() throws Exception
	{
		File dir = tmp.newFolder( "installers" ), jar = new File( dir, "setup.jar" );
		try ( JarOutputStream out = new JarOutputStream( new FileOutputStream( jar ) ) )
		{
			out.putNextEntry( new ZipEntry( "META-INF/MANIFEST.MF" ) );
			// The manifest's Main-Class makes the jar runnable on its own; the nested class is
			// named with its binary $ form.
			out.write( "Manifest-Version: 1.0\nMain-Class: isus.DownloadTest$Touch\n".getBytes() );
			out.putNextEntry( new ZipEntry( "isus/DownloadTest$Touch.class" ) );
			// The compiled Touch class is copied from the test classpath, so the jar carries its
			// own main class.
			out.write( getClass().getResourceAsStream( "DownloadTest$Touch.class" ).readAllBytes() );
		}
		File script = write( new File( dir, "setup.sh" ), "touch \"$1\"\n" ); // not executable
		install( jar, 8, dir + "/jar.done" ); // java -jar
		install( script, 8, "/bin/sh $DOWNLOADFILE " + dir + "/cmd.done" ); // the command line
		File run = write( new File( dir, "run.sh" ), "#!/bin/sh\ntouch \"$(dirname \"$0\")/exec.done\"\n" );
		install( run, 8, "" ); // run itself
		// Running the file must not leave run.sh writable by others.
		assertFalse( Files.getPosixFilePermissions( run.toPath() ).contains( PosixFilePermission.OTHERS_WRITE ) );
		// The launcher is set through the product's configuration and then used for media type 6.
		new ConfigurationManager( home.getPath(), P ).setLauncherName( "/bin/sh" );
		install( script, 6, dir + "/launcher.done" ); // through the Launcher
		// Checked without waiting, so every install has created its file by the time Install
		// returns.
		for ( String done : new String[] { "jar", "cmd", "exec", "launcher" } ) assertTrue( done, new File( dir, done + ".done" ).isFile() );
	}

	@Test
	public void aSignedDownloadIsCheckedWhereItWasSavedAndDeletedWhenTheCheckFails() throws Exception
	{
		serve();
		Message m = new Message( new UpdateServiceProperties( home.getPath(), P ) );
		m.setDownloadURL( url() + "files/big.bin" );
		m.setSecurityType( "signed" );
		File local = new File( tmpDir, "big.bin" );
		// big.bin carries no signature, so the check must fail.
		m.DownloadImpl( local.getPath(), true );
		// The failure is reported to the server under the event name SIGNATURECHECKFALURE, spelled
		// that way.
		assertTrue( served( "reports.log" ).contains( "SIGNATURECHECKFALURE" ) );
		// The file that failed the check is deleted from the place it was saved.
		assertFalse( local.exists() );
	}

	/** Main class of the jar installer: creates the file it is given. */
	public static class Touch
	{
		public static void main( String[] args ) throws Exception
		{
			// Creates an empty file at the path given as the first argument.
			new File( args[0] ).createNewFile();
		}
	}

	/**
	 * Builds a message for P around a local file, so Install runs its way for the media type and
	 * command line without any server.
	 */
	private void install( File file, int mediaType, String commandLine )
	{
		Message m = new Message( new UpdateServiceProperties( home.getPath(), P ) );
		m.setDownloadURL( "file://" + file.getPath() ); // a local file installs in place
		m.setMediaType( mediaType );
		m.setCommandLine( commandLine );
		m.Install();
	}

	/** 100 KB of the server's files, returned as its bytes. */
	private byte[] serve() throws Exception
	{
		// Seed 1 makes the bytes the same on every run, so tests can compare the download with the
		// value returned.
		byte[] content = new byte[100 * 1024];
		new Random( 1 ).nextBytes( content );
		Files.write( new File( data, "files/big.bin" ).toPath(), content );
		return content;
	}

	/** 100 bytes of a broken download, dated like the server's file (zeros, so a resume shows). */
	private File part() throws Exception
	{
		File local = write( new File( tmpDir, "big.bin" ), new String( new byte[100] ) );
		// Rounded down to whole seconds, because an HTTP Last-Modified header carries no
		// milliseconds; with the fraction kept, the part's date could never equal the server's.
		local.setLastModified( new File( data, "files/big.bin" ).lastModified() / 1000 * 1000 );
		return local;
	}

	private FutureTask<Void> download( File local )
	{
		DownloadManager dm = new DownloadManager();
		dm.addDownloadListener( recorder );
		// Download runs on its own task because it blocks on the progress, resume and confirmation
		// windows the test answers.
		return async( () -> { dm.Download( "Big update", url() + "files/big.bin", local.getPath(), false ); return null; } );
	}

	private java.nio.file.Path centralIni()
	{
		// The central update.ini lives under the temporary root; the resume tests read and append
		// its ResumePartialDownloadPrompt entry.
		return new File( tmp.getRoot(), "central/update.ini" ).toPath();
	}
}
