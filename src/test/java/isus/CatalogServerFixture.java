package isus;

import static org.junit.Assert.assertTrue;

import catalogserver.CatalogServer;

import isus.shared.TemporaryHomes;

import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.net.Authenticator;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;

/**
 * The catalog server on a free loopback port over a copy of the sample data, with the product
 * home (also user.home), central home and java.io.tmpdir in a temporary folder.
 */
public abstract class CatalogServerFixture
{
	static final String P = "{E5D5D9E8-178A-4312-B9C0-094442490497}";
	/** Set JVM-wide by ProxyInfo when a test configures a proxy: the next test of the class must not use it. */
	private static final String[] PROXY = { "proxySet", "http.proxyHost", "http.proxyPort" };

	@Rule
	public TemporaryHomes tmp = new TemporaryHomes();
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
				if ( Files.isDirectory( p ) ) Files.createDirectories( to ); else Files.copy( p, to );
			}
		}
		server = new CatalogServer( 0, data );
		server.start();
		for ( String key : PROXY ) saved.put( key, System.getProperty( key ) );
		home = tmp.home;
		central = tmp.central;
		tmpDir = tmp.newFolder( "tmp" );
		File.createTempFile( "isus", null ).delete(); // File keeps the temp dir of its first use: the real one, not this test's
		System.setProperty( "java.io.tmpdir", tmpDir.getPath() );
	}

	@After
	public void stopServerAndDropProxy() throws Exception
	{
		SwingUtilities.invokeAndWait( () -> { for ( Window w : Window.getWindows() ) w.dispose(); } );
		server.stop();
		saved.forEach( ( k, v ) -> { if ( v == null ) System.clearProperty( k ); else System.setProperty( k, v ); } );
		Authenticator.setDefault( null );
	}

	protected String url()
	{
		return "http://127.0.0.1:" + server.getPort() + "/";
	}

	/** A file the server wrote under its data folder, or "" if there is none. */
	String served( String name ) throws IOException
	{
		File f = new File( data, name );
		return f.isFile() ? Files.readString( f.toPath() ) : "";
	}

	/** A file in the folder the download of a message goes to. */
	File downloaded( String id, String name )
	{
		return new File( tmpDir, P + "_" + id + "/" + name );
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
}
