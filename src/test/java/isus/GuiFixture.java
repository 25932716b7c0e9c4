package isus;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;

import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.Timeout;

/** Product version 1.00 registered against the catalog server; and the user's side of the windows. */
abstract class GuiFixture extends CatalogServerFixture
{
	@Rule
	public Timeout timeout = Timeout.seconds( 120 );
	AgentEx agent;

	@Before
	public void registerAgainstTheServer()
	{
		agent = new AgentEx();
		agent.setProductBaseDir( home.getPath() );
		agent.setCentralHome( central.getPath() );
		agent.Register( P, "1.00", "1033" );
		agent.SetHost( P, url() );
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

	/** The first showing component of the type with this button text (null: any). */
	static <C extends Component> C find( Container in, Class<C> type, String text )
	{
		return all( in, type ).stream().filter( c -> text == null
			|| c instanceof AbstractButton && text.equals( ( (AbstractButton) c ).getText() ) ).findFirst().orElse( null );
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
