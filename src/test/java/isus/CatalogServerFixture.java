package isus;

import static org.junit.Assert.assertTrue;

import catalogserver.CatalogServer;

import isus.shared.Util;

import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

/**
 * The catalog server on a free loopback port over a copy of the sample data, with the product
 * home, central home, user.home and java.io.tmpdir in a temporary folder.
 */
abstract class CatalogServerFixture
{
	static final String P = "{E5D5D9E8-178A-4312-B9C0-094442490497}";
	private static final String[] PROPERTIES = { "user.home", "java.io.tmpdir", "SHUT_DOWN", "proxySet",
		"http.proxyHost", "http.proxyPort" };

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	File data, home, central, tmpDir;
	CatalogServer server;
	private final Map<String, String> saved = new HashMap<>();

	@Before
	public void startServerInTemporaryHomes() throws Exception
	{
		data = tmp.newFolder( "data" );
		Path from = new File( "stubs/catalog-data" ).toPath();
		try ( Stream<Path> files = Files.walk( from ) )
		{
			for ( Path p : (Iterable<Path>) files::iterator )
			{
				Path to = data.toPath().resolve( from.relativize( p ).toString() );
				if ( to.toString().contains( "uploads" ) || to.endsWith( "reports.log" ) ) continue; // left by a run in place
				if ( Files.isDirectory( p ) ) Files.createDirectories( to ); else Files.copy( p, to );
			}
		}
		server = new CatalogServer( 0, data );
		server.start();
		for ( String key : PROPERTIES ) saved.put( key, System.getProperty( key ) );
		File.createTempFile( "isus", null ).delete(); // File keeps the temp dir of its first use: the real one
		home = tmp.newFolder( "home" );
		central = tmp.newFolder( "central" );
		tmpDir = tmp.newFolder( "tmp" );
		System.setProperty( "user.home", home.getPath() );
		System.setProperty( "java.io.tmpdir", tmpDir.getPath() );
		Util.setHome( home.getPath() );
		Util.setCentralHome( central.getPath() );
	}

	@After
	public void stopServerAndRestore()
	{
		for ( Window w : Window.getWindows() ) w.dispose();
		server.stop();
		saved.forEach( ( k, v ) -> { if ( v == null ) System.clearProperty( k ); else System.setProperty( k, v ); } );
		Util.setHome( "" );
		Util.setCentralHome( "" );
	}

	String url()
	{
		return "http://127.0.0.1:" + server.getPort() + "/";
	}

	/** A file the server wrote under its data folder, or "" if there is none. */
	String served( String name ) throws IOException
	{
		File f = new File( data, name );
		return f.isFile() ? Files.readString( f.toPath() ) : "";
	}

	static File write( File f, String text ) throws IOException
	{
		f.getParentFile().mkdirs();
		Files.write( f.toPath(), text.getBytes( StandardCharsets.UTF_8 ) );
		return f;
	}

	static void append( File f, String text ) throws IOException
	{
		Files.write( f.toPath(), text.getBytes( StandardCharsets.UTF_8 ), StandardOpenOption.APPEND );
	}

	static void waitFor( BooleanSupplier condition ) throws InterruptedException
	{
		for ( int i = 0; i < 300 && !condition.getAsBoolean(); i++ ) Thread.sleep( 100 );
		assertTrue( condition.getAsBoolean() );
	}

	/** The marker the sample update script leaves next to the download of message 101. */
	File installedMarker()
	{
		return new File( tmpDir, P + "_101/installed.marker" );
	}
}
