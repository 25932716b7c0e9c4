package isus;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import catalogserver.CatalogServer;
import isus.shared.Util;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.Timeout;

/**
 * Product version 1.00 registered against the catalog server (over a copy of stubs/catalog-data),
 * with its homes and java.io.tmpdir in temporary folders; and the user's side of the windows.
 */
abstract class GuiFixture
{
	static final String P = "{E5D5D9E8-178A-4312-B9C0-094442490497}";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	@Rule
	public Timeout timeout = Timeout.seconds( 120 );
	File data, home, tmpDir;
	CatalogServer server;
	AgentEx agent;
	private String savedTmpDir;

	@Before
	public void registerAgainstTheServer() throws Exception
	{
		data = tmp.newFolder( "data" );
		Path from = new File( "stubs/catalog-data" ).toPath();
		try ( Stream<Path> files = Files.walk( from ) )
		{
			for ( Path p : (Iterable<Path>) files::iterator )
			{
				Path to = data.toPath().resolve( from.relativize( p ).toString() );
				if ( Files.isDirectory( p ) ) Files.createDirectories( to );
				else if ( !to.toString().contains( "uploads" ) && !to.endsWith( "reports.log" ) ) Files.copy( p, to );
			}
		}
		server = new CatalogServer( 0, data );
		server.start();
		// File.createTempFile keeps the first java.io.tmpdir it sees for the whole JVM: let that be
		// the real one, not a folder that goes away after this test
		File.createTempFile( "isus", null ).delete();
		savedTmpDir = System.getProperty( "java.io.tmpdir" );
		tmpDir = tmp.newFolder( "tmp" );
		System.setProperty( "java.io.tmpdir", tmpDir.getPath() );
		AgentEx.m_NotifServerVersion = "-1"; // the server version is cached per JVM
		home = tmp.newFolder( "home" );
		agent = new AgentEx();
		agent.setProductBaseDir( home.getPath() );
		agent.setCentralHome( tmp.newFolder( "central" ).getPath() );
		agent.Register( P, "1.00", "1033" );
		agent.SetHost( P, url() );
	}

	@After
	public void closeWindowsAndRestore() throws Exception
	{
		SwingUtilities.invokeAndWait( () -> { for ( Window w : Window.getWindows() ) w.dispose(); } );
		server.stop();
		System.setProperty( "java.io.tmpdir", savedTmpDir );
		AgentEx.m_NotifServerVersion = "-1";
		Util.setHome( "" );
		Util.setCentralHome( "" );
	}

	String url()
	{
		return "http://127.0.0.1:" + server.getPort() + "/";
	}

	/** A file in the folder the download of a message goes to. */
	File downloaded( String id, String name )
	{
		return new File( tmpDir, P + "_" + id + "/" + name );
	}

	/** Runs a call that blocks in a modal window on a thread of its own. */
	static <T> FutureTask<T> async( Callable<T> call )
	{
		FutureTask<T> task = new FutureTask<>( call );
		Thread t = new Thread( task );
		t.setDaemon( true );
		t.start();
		return task;
	}

	static void waitFor( BooleanSupplier condition ) throws InterruptedException
	{
		for ( int i = 0; i < 300 && !condition.getAsBoolean(); i++ ) Thread.sleep( 100 );
		assertTrue( condition.getAsBoolean() );
	}

	/** Waits for a showing window of the type whose text holds the text. */
	static <W extends Window> W showing( Class<W> type, String text ) throws InterruptedException
	{
		for ( int i = 0; i < 300; i++, Thread.sleep( 100 ) )
		{
			for ( Window w : Window.getWindows() )
			{
				if ( type.isInstance( w ) && w.isShowing() && text( w ).contains( text ) ) return type.cast( w );
			}
		}
		fail( "no window showing \"" + text + "\"" );
		return null;
	}

	/** The texts a user sees in the component (labels, buttons, text views), white space folded. */
	static String text( Component c )
	{
		StringBuilder b = new StringBuilder();
		if ( c instanceof JLabel ) b.append( ( (JLabel) c ).getText() );
		if ( c instanceof AbstractButton ) b.append( ( (AbstractButton) c ).getText() );
		if ( c instanceof JTextComponent )
		{
			Document d = ( (JTextComponent) c ).getDocument();
			try { b.append( d.getText( 0, d.getLength() ) ); } catch ( Exception e ) { throw new IllegalStateException( e ); }
		}
		if ( c instanceof Container ) for ( Component child : ( (Container) c ).getComponents() ) b.append( ' ' ).append( text( child ) );
		return b.toString().replaceAll( "\\s+", " " );
	}

	/** The showing components of the type inside the container, in layout order. */
	static <C extends Component> List<C> all( Container in, Class<C> type )
	{
		List<C> found = new ArrayList<>();
		for ( Component c : in.getComponents() )
		{
			if ( type.isInstance( c ) && c.isShowing() ) found.add( type.cast( c ) );
			if ( c instanceof Container ) found.addAll( all( (Container) c, type ) );
		}
		return found;
	}

	/** The first showing component of the type with this name or button text (null: any). */
	static <C extends Component> C find( Container in, Class<C> type, String nameOrText )
	{
		return all( in, type ).stream().filter( c -> nameOrText == null || nameOrText.equals( c.getName() )
			|| c instanceof AbstractButton && nameOrText.equals( ( (AbstractButton) c ).getText() ) ).findFirst().orElse( null );
	}

	/** Presses the enabled button with this text and waits for its handler. */
	static void press( Window w, String button ) throws Exception
	{
		SwingUtilities.invokeAndWait( button( w, button )::doClick );
	}

	/** Presses a button whose handler opens a modal window of its own. */
	static void pressLater( Window w, String button )
	{
		SwingUtilities.invokeLater( button( w, button )::doClick );
	}

	private static AbstractButton button( Window w, String text )
	{
		AbstractButton b = find( w, AbstractButton.class, text );
		assertTrue( "button " + text, b != null && b.isEnabled() );
		return b;
	}
}
