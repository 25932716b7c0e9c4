package isus;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import isus.shared.ConfigurationManager;
import isus.shared.UpdateServiceProperties;
import isus.util.Progress;
import isus.util.ResumeDownloadDialog;

import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;

import org.junit.Test;

/** Job 17: downloads with the progress window, cancel and resume, and the ways an update is installed. */
public class DownloadTest extends GuiFixture
{
	private final List<String> events = new CopyOnWriteArrayList<>();
	private final CountDownLatch cancelPressed = new CountDownLatch( 1 );

	/** Records the events; holds the download at its first progress until Cancel was pressed. */
	private final IDownloadEvents recorder = new IDownloadEvents()
	{
		public boolean OnDownloadBegin() { return events.add( "begin" ); }
		public boolean OnDownloadComplete() { return events.add( "complete" ); }
		public boolean OnDownloadError( String error ) { return events.add( error ); }
		public boolean OnDownloadProgress( int percent, int total, int rate )
		{
			try { cancelPressed.await(); } catch ( InterruptedException e ) { Thread.currentThread().interrupt(); }
			return true;
		}
	};

	@Test
	public void cancelInTheProgressWindowKeepsThePartAndResumeFetchesTheRest() throws Exception
	{
		byte[] content = serve( "big.bin" );
		File local = new File( tmpDir, "big.bin" );
		FutureTask<Void> download = download( local );
		Progress progress = showing( Progress.class, "Downloading Update" );
		pressLater( progress, "Cancel" );
		press( showing( Window.class, "Are you sure you want to cancel the download?" ), "OK" );
		cancelPressed.countDown();
		download.get();
		assertEquals( Arrays.asList( "begin", "Download Cancelled" ), events );
		assertTrue( local.length() < content.length );

		events.clear();
		download = download( local );
		ResumeDownloadDialog prompt = showing( ResumeDownloadDialog.class, "Part of this file has already been downloaded." );
		press( prompt, "Don't ask again" );
		press( prompt, "Resume" );
		download.get();
		assertEquals( Arrays.asList( "begin", "complete" ), events );
		assertArrayEquals( "only the rest was appended", content, Files.readAllBytes( local.toPath() ) );
		assertTrue( Files.readString( new File( tmp.getRoot(), "central/update.ini" ).toPath() )
			.contains( "ResumePartialDownloadPrompt=YES" ) );
	}

	@Test
	public void aPartLeftOverIsRestartedOrKeptAsTheUserOrUpdateIniSays() throws Exception
	{
		cancelPressed.countDown();
		byte[] content = serve( "big.bin" );
		File local = partOf( "big.bin" );
		FutureTask<Void> download = download( local );
		press( showing( ResumeDownloadDialog.class, "Part of this file" ), "Start again" );
		download.get();
		assertArrayEquals( content, Files.readAllBytes( local.toPath() ) );

		partOf( "big.bin" );
		download = download( local );
		press( showing( ResumeDownloadDialog.class, "Part of this file" ), "Cancel" );
		press( showing( Window.class, "Are you sure you want to cancel the download?" ), "OK" );
		download.get();
		assertEquals( 100, local.length() );

		Files.writeString( new File( tmp.getRoot(), "central/update.ini" ).toPath(), "ResumePartialDownloadPrompt=NO\n",
			StandardOpenOption.APPEND );
		download( local ).get(); // no prompt: started again
		assertArrayEquals( content, Files.readAllBytes( local.toPath() ) );
		assertEquals( Arrays.asList( "begin", "complete", "begin", "complete" ), events );
	}

	@Test
	public void installRunsJarsCommandLinesTheLauncherAndOtherFiles() throws Exception
	{
		File dir = tmp.newFolder( "installers" );
		File script = write( new File( dir, "setup.sh" ), "touch \"$1\"\n" ); // not executable
		File jar = new File( dir, "setup.jar" );
		try ( java.util.jar.JarOutputStream out = new java.util.jar.JarOutputStream( new java.io.FileOutputStream( jar ) ) )
		{
			out.putNextEntry( new java.util.zip.ZipEntry( "META-INF/MANIFEST.MF" ) );
			out.write( "Manifest-Version: 1.0\nMain-Class: isus.DownloadTest$Touch\n".getBytes() );
			out.putNextEntry( new java.util.zip.ZipEntry( "isus/DownloadTest$Touch.class" ) );
			out.write( getClass().getResourceAsStream( "DownloadTest$Touch.class" ).readAllBytes() );
		}
		UpdateServiceProperties props = new UpdateServiceProperties( home.getPath(), P );
		install( props, jar, 8, new File( dir, "jar.done" ).getPath() ); // java -jar
		install( props, script, 8, "/bin/sh $DOWNLOADFILE " + new File( dir, "cmd.done" ) ); // the command line
		write( new File( dir, "run.sh" ), "#!/bin/sh\ntouch \"$(dirname \"$0\")/exec.done\"\n" );
		install( props, new File( dir, "run.sh" ), 8, "" ); // made executable and run
		new ConfigurationManager( home.getPath(), P ).setLauncherName( "/bin/sh" );
		install( new UpdateServiceProperties( home.getPath(), P ), script, 6, new File( dir, "launcher.done" ).getPath() );
		for ( String done : new String[] { "jar", "cmd", "exec", "launcher" } )
		{
			assertTrue( done, new File( dir, done + ".done" ).isFile() );
		}
	}

	/** Main class of the jar installer: creates the file it is given. */
	public static class Touch
	{
		public static void main( String[] args ) throws Exception
		{
			new File( args[0] ).createNewFile();
		}
	}

	private static void install( UpdateServiceProperties props, File file, int mediaType, String commandLine )
	{
		Message m = new Message( props );
		m.setDownloadURL( "file://" + file.getPath() ); // a local file installs in place
		m.setMediaType( mediaType );
		m.setCommandLine( commandLine );
		m.Install();
	}

	/** A 100 KB file in the server's files, returned as its bytes. */
	private byte[] serve( String name ) throws Exception
	{
		byte[] content = new byte[100 * 1024];
		new java.util.Random( 1 ).nextBytes( content );
		Files.write( new File( data, "files/" + name ).toPath(), content );
		return content;
	}

	/** 100 bytes of a broken download, dated like the server's file (zeros, so a resume shows). */
	private File partOf( String name ) throws Exception
	{
		File local = new File( tmpDir, name );
		Files.write( local.toPath(), new byte[100] );
		local.setLastModified( new File( data, "files/" + name ).lastModified() / 1000 * 1000 );
		return local;
	}

	private FutureTask<Void> download( File local )
	{
		DownloadManager dm = new DownloadManager();
		dm.addDownloadListener( recorder );
		return async( () -> { dm.Download( "Big update", url() + "files/" + local.getName(), local.getPath(), false ); return null; } );
	}

	private static File write( File f, String text ) throws Exception
	{
		Files.writeString( f.toPath(), text );
		return f;
	}
}
