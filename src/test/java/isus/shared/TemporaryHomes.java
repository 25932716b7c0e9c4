package isus.shared;

import java.io.File;

import org.junit.rules.TemporaryFolder;

/**
 * A temporary folder whose subfolders "home" (also user.home) and "central" are the agent's
 * product and central homes during a test. Nothing is set back: every test class runs in a JVM
 * of its own (pom.xml) and the next test sets its own homes.
 */
public class TemporaryHomes extends TemporaryFolder
{
	public File home, central;

	@Override
	protected void before() throws Throwable
	{
		super.before();
		home = newFolder( "home" );
		central = newFolder( "central" );
		System.setProperty( "user.home", home.getPath() );
		Util.setHome( home.getPath() );
		Util.setCentralHome( central.getPath() );
	}
}
