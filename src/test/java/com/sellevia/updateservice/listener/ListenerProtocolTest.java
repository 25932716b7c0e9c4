/*
 * Sends "Action;parameter" strings to ListenerProtocol.processInput and checks its "Action;result"
 * replies. For the actions that launch programs, java.home points at a temporary folder holding a
 * shell script named java, which appends its arguments to launches.txt. Each process the protocol
 * starts therefore leaves one line there, and the tests wait for two lines and check how they end.
 * The script needs a POSIX shell, so both launch tests are skipped where the path separator is
 * ';'. restoreJavaHome puts the property back after each test.
 */
package com.sellevia.updateservice.listener;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeFalse;

import isus.USAgent;
import isus.shared.TemporaryHomes;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;

public class ListenerProtocolTest
{
	private static final String PRODUCT = "{E5D5D9E8-178A-4312-B9C0-094442490497}";

	@Rule
	public TemporaryHomes tmp = new TemporaryHomes();
	/**
	 * The value is captured when the test instance is built, because the launch tests change
	 * java.home, a property shared by the whole JVM.
	 */
	private final String javaHome = System.getProperty( "java.home" );

	@After
	public void restoreJavaHome()
	{
		System.setProperty( "java.home", javaHome );
	}

	@Test
	public void answersItsVersionRefusesOtherActionsAndLaunchesTheAgentOncePerInstance() throws Exception
	{
		ListenerProtocol protocol = new ListenerProtocol();
		// Each reply repeats the action before ';'. "AppUpdate" without a parameter fails with a
		// missing product code instead of launching anything.
		assertEquals( "CheckListenerVersion;1.00", protocol.processInput( "CheckListenerVersion" ) );
		assertEquals( "Reboot;FAILED - Action not supported", protocol.processInput( "Reboot;now" ) );
		assertEquals( "AppUpdate;FAILED - No Product Code", protocol.processInput( "AppUpdate" ) );

		// the launched "java" of a stand-in Java home only records its arguments
		assumeFalse( File.pathSeparatorChar == ';' );
		File launches = new File( tmp.getRoot(), "launches.txt" );
		File java = new File( tmp.newFolder( "jre", "bin" ), "java" );
		// echo "$@" joins the arguments with spaces and keeps any quotes inside them, which is why
		// the expected lines end in "\"Default\"".
		Files.write( java.toPath(), ( "#!/bin/sh\necho \"$@\" >> '" + launches + "'\n" ).getBytes( StandardCharsets.UTF_8 ) );
		java.setExecutable( true );
		// The product gets two instances, so a single AppUpdate request must launch the agent once
		// for each of them.
		new USAgent().register( PRODUCT, "1.00", "1033", "", "Default" );
		new USAgent().register( PRODUCT, "1.00", "1033", "", "Second" );

		// java.home becomes the folder above bin, so the java the protocol launches is the script.
		System.setProperty( "java.home", java.getParentFile().getParent() );
		assertEquals( "AppUpdate;SUCCESS", protocol.processInput( "AppUpdate;" + PRODUCT ) );
		// The launches run concurrently, so twoLaunches sorts the lines, and the "Default" line
		// sorts before the "Second" line.
		List<String> lines = twoLaunches( launches );
		assertEquals( 2, lines.size() );
		assertTrue( lines.get( 0 ), lines.get( 0 ).endsWith( " isus.USAgent -p " + PRODUCT + " -autoupdate -i \"Default\"" ) );
		assertTrue( lines.get( 1 ), lines.get( 1 ).endsWith( " isus.USAgent -p " + PRODUCT + " -autoupdate -i \"Second\"" ) );
	}

	@Test
	public void launchesFromAJavaHomeWithASpaceAndPassesTheParameterAsOneArgument() throws Exception
	{
		// the stand-in "java" records each launch as one line of arguments joined by '|'
		assumeFalse( File.pathSeparatorChar == ';' );
		File launches = new File( tmp.getRoot(), "launches.txt" );
		// The folder "my jre" puts a space in the launched program's path, and the launch must
		// still find the script.
		File java = new File( tmp.newFolder( "my jre", "bin" ), "java" );
		// With IFS='|', "$*" joins the arguments with '|', so an argument containing a space
		// appears unsplit between two bars.
		Files.write( java.toPath(), ( "#!/bin/sh\nIFS='|'\necho \"$*\" >> '" + launches + "'\n" ).getBytes( StandardCharsets.UTF_8 ) );
		java.setExecutable( true );
		new USAgent().register( PRODUCT, "1.00", "1033", "", "Default" );
		System.setProperty( "java.home", java.getParentFile().getParent() );

		ListenerProtocol protocol = new ListenerProtocol();
		// The parameter "<product> Updates" contains a space and must reach UpdateManager as one
		// argument after the class name.
		assertEquals( "LaunchUpdateManager;SUCCESS", protocol.processInput( "LaunchUpdateManager;" + PRODUCT + " Updates" ) );
		assertEquals( "AppUpdate;SUCCESS", protocol.processInput( "AppUpdate;" + PRODUCT ) );
		List<String> lines = twoLaunches( launches );
		assertEquals( 2, lines.size() );
		assertTrue( lines.get( 0 ), lines.get( 0 ).endsWith( "|com.installshield.updateservice.updatemanager.UpdateManager|" + PRODUCT + " Updates" ) );
		assertTrue( lines.get( 1 ), lines.get( 1 ).endsWith( "|isus.USAgent|-p|" + PRODUCT + "|-autoupdate|-i|\"Default\"" ) );
	}

	/** The stand-in java's lines, sorted, once two launches have written theirs (or after 10 s). */
	private static List<String> twoLaunches( File launches ) throws Exception
	{
		List<String> lines = Collections.emptyList();
		for ( int i = 0; i < 100 && lines.size() < 2; i++ )
		{
			Thread.sleep( 100 );
			// The empty list is kept until the file exists. The loop reads again while there are
			// fewer than two lines, for up to 100 tries at 100 ms.
			lines = launches.exists() ? Files.readAllLines( launches.toPath() ) : lines;
		}
		// Sorting makes the order of the concurrent launches fixed for the assertions.
		Collections.sort( lines );
		return lines;
	}
}
