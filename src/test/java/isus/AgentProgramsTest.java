/*
 * Runs the agent's programs the way users start them. USAgent.main runs in this JVM for
 * registration, configuration, the app menu and update runs. TestHarness runs in a child JVM whose
 * system properties point at the fixture's server and folders. VersionInfo.main runs with standard
 * output captured. The checks rely on what the programs leave behind, such as properties, files
 * and the markers written by the updates they run.
 */
package isus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/** The agent's programs run as their users run them, against the catalog server. */
public class AgentProgramsTest extends CatalogServerFixture
{
	@Test
	public void usAgentRegistersTakesItsConfigurationAndRunsTheFirstUpdateOfTheGivenInstance() throws Exception
	{
		// "-r" is followed directly by the product and the version, separated by a comma.
		USAgent.main( new String[] { "-r" + P + ",1.00" } );
		// The cfg file supplies the server and the CompanyID, and the CompanyID must then appear
		// in the product's .pf file.
		File cfg = write( new File( tmpDir, "agent.cfg" ), "Server=" + url() + "\nCompanyID=ACME\n" );
		USAgent.main( new String[] { "-p", P, "-cfg", cfg.getPath() } );
		assertEquals( url(), new USAgent().getNotificationServerURL( P ) );
		assertTrue( Files.readString( new File( home, "E5D5D9E8178A4312B9C0094442490497.pf" ).toPath() ).contains( "ACME" ) );
		USAgent.main( new String[] { "-p", P, "-appmenu" } );
		// The -appmenu run leaves SHUT_DOWN set to "true" as a system property of this JVM.
		assertEquals( "true", System.getProperty( "SHUT_DOWN" ) );

		// an update only instance "Second" gets, with a file:// URL: it runs in place
		File script = write( new File( tmpDir, "second.sh" ), "#!/bin/sh\ntouch \"$(dirname \"$0\")/second.ran\"\n" );
		script.setExecutable( true );
		write( new File( data, "messages/100.properties" ), "productid=" + P + "\nversionid=1.00\ninstance=Second\n"
			+ "Title=Instance update\nDownloadURL=file://" + script.getPath() + "\n" );
		new USAgent().register( P, "1.00", "1033", url(), "Second" );
		// The instance name is passed with its quotes, as the listener's launches pass it.
		USAgent.main( new String[] { "-p", P, "-autoupdate", "-i", "\"Second\"" } );
		assertTrue( new File( tmpDir, "second.ran" ).exists() );

		// the Default instance gets the critical update 101: downloaded, then run
		USAgent.main( new String[] { "-p", P } );
		// The download and run continue on another thread, so the test polls for the marker.
		waitFor( () -> downloaded( "101", "installed.marker" ).exists() );
	}

	@Test
	public void testHarnessInstallsTheCriticalUpdateShowingProgressAndExitsWithZero() throws Exception
	{
		File out = new File( tmpDir, "harness.out" );
		// The child reaches the server through -Disushost and shares the fixture's home and
		// temporary folders; its standard error is merged into the same output file.
		Process p = new ProcessBuilder( new File( System.getProperty( "java.home" ), "bin/java" ).getPath(),
			"-Disushost=" + url(), "-Duser.home=" + home, "-Djava.io.tmpdir=" + tmpDir,
			"-cp", System.getProperty( "java.class.path" ), "isus.TestHarness" ).redirectErrorStream( true )
			.redirectOutput( out ).start();
		try
		{
			assertTrue( p.waitFor( 120, TimeUnit.SECONDS ) );
			assertEquals( 0, p.exitValue() );
			assertTrue( Files.readString( out.toPath() ).contains( "Progress made - 100" ) );
			assertTrue( downloaded( "101", "installed.marker" ).exists() );
		}
		finally
		{
			// This kills the child if the wait timed out; after a normal exit it has no effect.
			p.destroyForcibly();
		}
	}

	@Test
	public void versionInfoPrintsTheVersion()
	{
		PrintStream stdout = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		// Standard output is swapped for a buffer and restored in finally, so a failing main
		// cannot leave the JVM's output redirected.
		System.setOut( new PrintStream( buf, true ) );
		try
		{
			VersionInfo.main( new String[0] );
		}
		finally
		{
			System.setOut( stdout );
		}
		assertEquals( "isus [Version 11.0.76016]", buf.toString().trim() );
	}
}
