/*
 * Drives Agent, AgentEx and USAgent against a running catalog server, the way a product calls
 * them, and checks three things: what GetMessages returns, what the server records in reports.log
 * and uploads, and what is stored in the home directory. Most tests first register product P and
 * point it at url(). Some tests write message, ruleset or product files under data before the
 * call, so the server answers from them. Stored state outlives an agent object, so a fresh Agent
 * or a direct UpdateServiceProperties read sees what earlier calls wrote. A few tests stop the
 * server, or route requests through a loopback proxy, to reach the disconnected and proxied paths.
 */
package isus;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import isus.rpc.RPCGetMessages;
import isus.shared.EncryptedFileOutputStream;
import isus.shared.UpdateServiceProperties;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

/** The agent API as a product calls it, against the catalog server. */
public class AgentServerTest extends CatalogServerFixture
{
	/**
	 * Second product GUID, known to the server only after the error test appends it to
	 * products.properties with versions 2.0 and 9.0.
	 */
	private static final String Q = "{11111111-2222-3333-4444-555555555555}";

	/**
	 * Registers P as version 1.00 with language 1033 for the Default instance, then stores the
	 * catalog server as P's host, so later calls on the returned agent reach this server.
	 */
	private Agent register()
	{
		Agent agent = new Agent();
		agent.Register( P, "1.00", "1033" );
		agent.SetHost( P, url() );
		return agent;
	}

	/**
	 * Keeps the order the collection gives, so comparing with List.of also checks the order of the
	 * ids.
	 */
	private static List<String> ids( IMessages messages )
	{
		List<String> ids = new ArrayList<>();
		for ( int i = 0; i < messages.getlength(); i++ ) ids.add( messages.item( i ).getMsgID() );
		return ids;
	}

	/**
	 * Counts literal occurrences: quote makes the part a plain string, and limit -1 keeps trailing
	 * empty pieces, so a match at the very end still counts. For example, "x\"E\"y\"E\"" split on
	 * "\"E\"" gives "x", "y" and "", and 3 - 1 = 2.
	 */
	private static int count( String text, String part )
	{
		return text.split( java.util.regex.Pattern.quote( part ), -1 ).length - 1;
	}

	@Test
	public void registeredInstancesDecideWhatTheServerSendsEachWithItsOwnValues() throws Exception
	{
		Agent agent = register();
		agent.RegisterEx( P, "1.01", "1033", "Second" ); // a known version without messages; Second stays active
		// The Version property returns every instance's value joined by the broken bar U+00A6, in
		// registration order.
		assertEquals( "1.00\u00a61.01", agent.getProperty( P, "Version" ) );
		assertEquals( "Second", agent.EnumInstances( P ).item( 1 ).getName() );
		assertEquals( List.of(), ids( agent.GetMessages( P ) ) );
		// GetMessages sends the version and language of the active instance, so switching back to
		// Default brings 1.00's message 101 back.
		agent.setActiveInstance( P, "Default" );
		assertTrue( ids( agent.GetMessages( P ) ).contains( "101" ) );
		agent.UnRegister( P, "Second" );
		assertEquals( 1, agent.EnumInstances( P ).getlength() );
	}

	@Test
	public void anInstanceKeepsItsOwnValueWhenInstancesBeforeItHaveNoneAndWhenOneIsWrittenAgain() throws Exception
	{
		Agent agent = new Agent();
		agent.Register( P, "1.00", "" );
		agent.RegisterEx( P, "1.01", "1033", "Second" );
		agent.RegisterEx( P, "1.02", "", "Third" );
		agent.RegisterEx( P, "1.03", "1031", "Fourth" );
		agent.RegisterEx( P, "1.01", "1033", "Second" );
		agent.RegisterEx( P, "1.02", "", "Third" );
		// Reads the persisted per-instance values directly rather than through an agent, so the
		// check is of what was written to disk.
		UpdateServiceProperties props = new UpdateServiceProperties( home.getPath(), P );
		// Default and Third were given empty languages. Fourth must still read 1031 rather than a
		// neighbour's value, and registering Second and Third a second time must rewrite their own
		// entries without shifting the others.
		assertEquals( "", props.getProperty( "Language", "Default" ) );
		assertEquals( "1033", props.getProperty( "Language", "Second" ) );
		assertEquals( "", props.getProperty( "Language", "Third" ) );
		assertEquals( "1031", props.getProperty( "Language", "Fourth" ) );
		assertEquals( "1.03", props.getProperty( "Version", "Fourth" ) );
	}

	@Test
	public void theWebUIAddressEscapesTheSpacesOfTheVersion() throws Exception
	{
		register().setProperty( P, "Version", "1.00 beta" );
		// The address is built from P's stored properties, so the version set through the agent
		// appears in it. The space in "1.00 beta" must come out as %20, with the query in the
		// order P, R, L.
		String address = new RPCGetMessages( new UpdateServiceProperties( home.getPath(), P ), false, "" ).getWebUIURL();
		assertTrue( address, address.startsWith( url() + "GetMessages.asp?P=" + P + "&R=1.00%20beta&L=1033&" ) );
	}

	@Test
	public void getMessagesFiltersByCategoryTypeMessageFilterAndRuleSet() throws Exception
	{
		Agent agent = register();
		// m_NotifServerVersion is static and shared by every agent. Setting it to -1 before and
		// after the call means the 5.5 checked here is the version this server reports, and no
		// cached value is left for later calls.
		AgentEx.m_NotifServerVersion = "-1";
		assertEquals( "5.5", new AgentEx().getServerVersion( P ) );
		AgentEx.m_NotifServerVersion = "-1";
		assertTrue( agent.IsConnected( P ) );
		List<String> all = ids( agent.GetMessages( P ) );
		assertTrue( all.containsAll( List.of( "101", "102", "103", "104" ) ) );
		// The spaces around "news" do not stop the match, and only 103 and 104 carry that
		// category. The result keeps the server's order.
		agent.setMsgCategoryFilter( new String[] { " news " } );
		assertEquals( List.of( "103", "104" ), ids( agent.GetMessages( P ) ) );
		// A null category filter and a type filter of 0 both switch their filter off, so the
		// retrieval after them sees all messages again, apart from what the message filter
		// refuses.
		agent.setMsgCategoryFilter( null );
		agent.setMsgTypeFilter( 16 );
		assertEquals( List.of( "101" ), ids( agent.GetMessages( P ) ) );
		agent.setMsgTypeFilter( 0 );
		List<String> asked = new ArrayList<>();
		// The filter gets each message that has a Filter key, together with that key. Returning
		// false drops the message, so every message asked about is refused.
		agent.SetMessageFilter( m -> {
			asked.add( m.getMsgID() + " " + m.getFilterKey() );
			return false;
		} );
		List<String> kept = ids( agent.GetMessages( P ) );
		assertTrue( asked.contains( "101 os=Linux" ) );
		assertFalse( asked.stream().anyMatch( a -> a.endsWith( " " ) ) ); // only messages with a Filter key are asked
		// Only the refused messages are missing: kept plus asked equals all.
		assertEquals( all.size() - asked.size(), kept.size() );
		assertFalse( kept.contains( "101" ) );
		// Message 109 has an empty UIType; it is still delivered once the message filter is
		// cleared.
		write( new File( data, "messages/109.properties" ), "productid=" + P + "\nversionid=1.00\nUIType=\n" ); // no UI type
		agent.SetMessageFilter( null );
		assertTrue( ids( agent.GetMessages( P ) ).contains( "109" ) );
		// With the server stopped the ping fails, so IsConnected turns false for the same agent.
		server.stop();
		assertFalse( agent.IsConnected( P ) );
	}

	@Test
	public void ruleSetsAreAnOrOfGroupsEachAnAndOfRulesAndATypeErrorIsFalse() throws Exception
	{
		String rule = "classes/catalogserver.OsRule.jar ", os = "os=" + System.getProperty( "os.name" );
		// Keys read set.group.rule. Set 3 has a false group 1 and a true group 2. Set 4 has one
		// group whose second rule is false. Set 5 has a malformed rule in group 1 and a false
		// group 2. Set 6 has a rule class the server lacks in group 1 and a true group 2.
		append( new File( data, "rulesets.properties" ), "3.1.1=" + rule + "os=NoSuchOS\n3.2.1=" + rule + os + "\n"
			+ "4.1.1=" + rule + os + "\n4.1.2=" + rule + "os=NoSuchOS\n5.1.1=type-error\n5.2.1=" + rule + "os=NoSuchOS\n"
			+ "6.1.1=files/NoSuchRule.class " + os + "\n6.2.1=" + rule + os + "\n" ); // a rule the server does not have is false
		// Message 30N uses RuleSetID N, so its presence shows how set N evaluated.
		for ( int set = 3; set <= 6; set++ )
			write( new File( data, "messages/30" + set + ".properties" ), "productid=" + P + "\nversionid=1.00\nRuleSetID=" + set + "\n" );
		List<String> ids = ids( register().GetMessages( P ) );
		// 303 and 306 pass through their true second group. 304 fails the AND inside its only
		// group, and 305 has no true group.
		assertTrue( ids.contains( "303" ) );
		assertFalse( ids.contains( "304" ) );
		assertFalse( ids.contains( "305" ) );
		assertTrue( ids.contains( "306" ) );
		// Each delivery is reported with the triplet of message id, product and version.
		assertTrue( served( "reports.log" ).contains( "verb=MSGDELIVERED\ttriplets=303," + P + ",1.00" ) );
	}

	@Test
	public void aLoneServerExtensionErrorRowAndAnUnknownProductOrVersionAreExceptions() throws Exception
	{
		append( new File( data, "products.properties" ), Q + "=2.0,9.0\n" );
		// A lone row whose Title is "ISUS Server Extension Error" becomes an exception carrying
		// its title and description, not a message.
		write( new File( data, "messages/901.properties" ), "productid=" + Q + "\nversionid=9.0\n"
			+ "Title=ISUS Server Extension Error\nDescription=database down\n" );
		USAgent agent = new USAgent();
		agent.register( Q, "9.0", "1033", url(), "Default" );
		String error = "Title:ISUS Server Extension Error Description:database down";
		assertEquals( error, assertThrows( UpdateServiceException.class, () -> agent.getNotificationCollection( Q ) ).getMessage() );
		// A fresh Agent finds Q's registration and host from what USAgent.register stored, and
		// fails with the same text.
		assertEquals( error, assertThrows( UpdateServiceException.class, () -> new Agent().GetMessages( Q ) ).getMessage() );
		// 7.7 is not among Q's server versions 2.0 and 9.0, so the same product now gets the
		// version error.
		agent.register( Q, "7.7", "1033", url(), "Default" );
		assertEquals( Strings.getUIString( "IDS_E_VERSION_NOT_REGISTERED" ),
			assertThrows( UpdateServiceException.class, () -> agent.getNotificationCollection( Q ) ).getMessage() );
		String unknown = "{00000000-2222-3333-4444-555555555555}";
		// This GUID is absent from products.properties, which yields the product error instead.
		agent.register( unknown, "1.0", "1033", url(), "Default" );
		assertEquals( Strings.getUIString( "IDS_E_PRODUCT_NOT_REGISTERED_SERVER" ),
			assertThrows( UpdateServiceException.class, () -> agent.getNotificationCollection( unknown ) ).getMessage() );
	}

	@Test
	public void notificationsGiveTheirPropertiesAndDownloadOrInstall() throws Exception
	{
		USAgent agent = new USAgent();
		agent.register( P, "1.00", "1033", url(), "Default" );
		assertTrue( agent.isConnectedToNotificationServer( P ) );
		write( new File( data, "messages/109.properties" ), "productid=" + P + "\nversionid=1.00\nUIType=\n" ); // no UI type
		INotificationCollection all = agent.getNotificationCollection( P );
		Map<String, INotification> byId = new HashMap<>();
		// Keyed by message id so the test can look up each notification regardless of the order
		// the server returns them in.
		for ( int i = 0; i < all.getCount(); i++ ) byId.put( ( (Message) all.item( i ) ).getMsgID(), all.item( i ) );
		INotification critical = byId.get( "101" );
		assertTrue( critical.isUpdate() );
		assertFalse( byId.get( "103" ).isUpdate() ); // a text message
		assertTrue( byId.containsKey( "109" ) );
		// URL properties come back as absolute addresses on the catalog server.
		assertEquals( url() + "files/update.sh", critical.getProperty( NotificationProperty.NP_DOWNLOAD_URL ) );
		assertEquals( "Updates", critical.getProperty( NotificationProperty.NP_CATEGORY ) );
		assertEquals( url() + "files/release-notes.html", critical.getProperty( NotificationProperty.NP_ADDITIONAL_INFO_URL ) );
		File copy = new File( tmpDir, "minor.sh" );
		byId.get( "102" ).download( copy.getPath(), true );
		// download returns before the file is complete; the wait ends when the copy is as long as
		// the server's file.
		waitFor( () -> copy.length() == new File( data, "files/minor-update.sh" ).length() );
		critical.downloadAndExecute( true );
		waitFor( () -> downloaded( "101", "installed.marker" ).exists() );
		assertFalse( new File( tmpDir, "minor.marker" ).exists() ); // downloaded only
	}

	@Test
	public void autoUpdateInstallsTheCriticalUpdateWithListenerEventsAndReportsEachStep() throws Exception
	{
		// A thread-safe list, because the listener is called from the download thread while this
		// thread polls it in waitFor.
		List<String> events = new CopyOnWriteArrayList<>();
		// Every callback returns the result of List.add, which is always true for this list, so
		// the listener never cancels.
		assertTrue( register().AutoUpdate( P, true, 0, new IUpdateEvents()
		{
			public boolean OnDownloadBegin() { return events.add( "begin" ); }
			public boolean OnDownloadProgress( int percent, int total, int rate ) { return events.add( "progress" ); }
			public boolean OnDownloadComplete() { return events.add( "complete" ); }
			public boolean OnDownloadError( String e ) { return events.add( e ); }
			public boolean OnInstallStart() { return events.add( "install" ); }
			public boolean OnInstallEnd( int result ) { return events.add( "end " + result ); }
		} ) );
		waitFor( () -> events.contains( "end 0" ) );
		// distinct() folds the repeated progress calls into one, so the check is of the order in
		// which each event first appeared.
		assertEquals( List.of( "begin", "progress", "complete", "install", "end 0" ), events.stream().distinct().toList() );
		assertTrue( downloaded( "101", "installed.marker" ).exists() );
		String reports = served( "reports.log" );
		assertTrue( reports.contains( "verb=MSGDELIVERED\ttriplets=104," ) );
		assertTrue( reports.contains( "verb=MSGREAD\ttriplets=101," ) );
		// Each step of 101's download and install is reported with status 0 under the triplet 101,
		// P, 1.00.
		for ( String event : new String[] { "DOWNLOADSTART", "DOWNLOADSUCCESS", "INSTALLSTART", "INSTALLCOMPLETE" } )
			assertTrue( event, reports.contains( "triplets=101," + P + ",1.00\tevent=" + event + "\tstatus=0" ) );
	}

	@Test
	public void withoutACriticalUpdateAutoUpdateTakesAMessageOnlyOnceTheIntervalElapsed() throws Exception
	{
		AgentEx agent = new AgentEx();
		agent.Register( P, "1.00", "1033" );
		agent.SetHost( P, url() );
		agent.setMsgTypeFilter( 1 ); // leaves out the critical update
		agent.setIntervalElapse( P, 1 );
		assertEquals( 1, agent.getIntervalElapse( P ) );
		assertTrue( agent.HasIntervalElapsed( P ) ); // never checked
		// LastCheckDate is stored as epoch milliseconds in text. With an interval of 1 day, 23
		// hours ago has not elapsed and 25 hours ago has.
		agent.setProperty( P, "LastCheckDate", "" + ( System.currentTimeMillis() - 23 * 3600 * 1000L ) );
		assertFalse( agent.HasIntervalElapsed( P ) ); // the interval is in days
		agent.setProperty( P, "LastCheckDate", "" + ( System.currentTimeMillis() - 25 * 3600 * 1000L ) );
		assertTrue( agent.HasIntervalElapsed( P ) );
		assertTrue( agent.AutoUpdate( P, true, 1 ) ); // mode 1 only tells that there is one
		// The AutoUpdate call records the check time, so the interval starts over and the second
		// call returns false.
		assertFalse( agent.HasIntervalElapsed( P ) );
		assertFalse( agent.AutoUpdate( P, true, 1 ) );
	}

	@Test
	public void defaultProfileDataReachesTheServerAndAChangeIsSentBeforeTheNextRetrieval() throws Exception
	{
		Agent agent = register();
		agent.collectDefaultProfileData( P );
		// Uploads the collected profile as P's .pf.xml on the server.
		agent.synchProfiles( P );
		String stored = served( "uploads/" + P + ".pf.xml" );
		assertTrue( stored.contains( "<property name=\"PRODUCT_GUID\" value=\"" + P + "\"/>" ) );
		assertTrue( stored.contains( "<property name=\"OS\" value=\"" + System.getProperty( "os.name" ) + "\"/>" ) );
		// EDITION is set twice and the Extra profile is created, filled and deleted, all locally;
		// nothing is sent until the next retrieval.
		agent.profileSetValue( P, "Default", "EDITION", "Home" );
		agent.profileSetValue( P, "Default", "EDITION", "Pro" );
		agent.profileAdd( P, "Extra", 0 );
		agent.profileSetValue( P, "Extra", "SEATS", "5" );
		agent.profileDelete( P, "Extra" );
		assertEquals( 1, agent.profileEnum( P ).getlength() );
		// The retrieval sends the changed profile first, so the upload now holds the last EDITION
		// value once, and nothing from the deleted Extra profile.
		agent.GetMessages( P );
		stored = served( "uploads/" + P + ".pf.xml" );
		assertTrue( stored.contains( "<property name=\"EDITION\" value=\"Pro\"/>" ) );
		assertEquals( 1, count( stored, "\"EDITION\"" ) );
		assertFalse( stored.contains( "SEATS" ) );
	}

	@Test
	public void aTransactionLogUploadSendsOnlyTheRowsLoggedSinceTheLastOne() throws Exception
	{
		Agent agent = register();
		agent.logTransaction( P, "install", "first", 1, "a" );
		agent.uploadTransactionLog( P );
		agent.logTransaction( P, "install", "second", 2, "b" );
		agent.uploadTransactionLog( P );
		// The server's log holds both uploads. Each action appearing once shows that the second
		// upload did not resend the first row.
		String stored = served( "uploads/" + P + ".trl.log" );
		assertEquals( 1, count( stored, "action=\"first\"" ) );
		assertEquals( 1, count( stored, "action=\"second\"" ) );
		assertTrue( stored.contains( "group=\"install\" stage=\"2\"" ) );
	}

	@Test
	public void aTransactionLogThatCannotBeCreatedIsNotWritten() throws Exception
	{
		AgentEx agent = new AgentEx();
		// Points the agent at a directory that does not exist; logging must not create it.
		agent.setProductBaseDir( new File( home, "missing" ).getPath() );
		agent.logTransaction( P, "install", "first", 1, "a" );
		assertFalse( new File( home, "missing" ).exists() );
	}

	@Test
	public void aConfiguredProxyCarriesTheRequestsWithBasicCredentials() throws Exception
	{
		List<String> request = new CopyOnWriteArrayList<>();
		// Loopback listener on a free port standing in for the proxy, with room for one request.
		try ( ServerSocket proxy = new ServerSocket( 0, 5, InetAddress.getLoopbackAddress() ) )
		{
			Thread t = new Thread( () -> {
				try ( Socket s = proxy.accept() )
				{
					BufferedReader in = new BufferedReader( new InputStreamReader( s.getInputStream() ) );
					// Reads header lines up to the blank line that ends the head. Any failure is
					// recorded as text, so it shows up as an unexpected first entry.
					for ( String l; ( l = in.readLine() ) != null && !l.isEmpty(); ) request.add( l );
					// This fixed 200 reply is the only answer available, since catalog.invalid
					// never resolves. IsConnected returning true therefore shows the ping went
					// through this proxy.
					s.getOutputStream().write( "HTTP/1.0 200 OK\r\nContent-Length: 3\r\n\r\nACK".getBytes() );
				}
				catch ( Exception e ) { request.add( e.toString() ); }
			} );
			t.start();
			Agent agent = register();
			agent.SetHost( P, "http://catalog.invalid/" ); // loopback hosts bypass a proxy
			for ( String[] kv : new String[][] { { "UseProxy", "1" }, { "ProxyServer", "http://127.0.0.1" },
				{ "ProxyPort", "" + proxy.getLocalPort() }, { "ProxyAuthentication", "1" },
				{ "ProxyUserName", "joe" }, { "ProxyPassword", "s3cret" } } ) agent.setProperty( P, kv[0], kv[1] );
			assertTrue( agent.IsConnected( P ) );
			// Waits for the proxy thread before the socket closes, so the request lines are
			// complete when checked.
			t.join( 10000 );
		}
		// Through a proxy, the request line carries the full URL of the ping.
		assertEquals( "GET http://catalog.invalid/ping.asp HTTP/1.1", request.get( 0 ) );
		// Basic credentials are the Base64 form of "user:password" as set in the properties.
		assertTrue( request.contains( "Proxy-Authorization: Basic " + Base64.getEncoder().encodeToString( "joe:s3cret".getBytes() ) ) );
	}

	@Test
	public void aFirefoxManualProxyWithoutHostOrPortLeavesTheRequestsDirect() throws Exception
	{
		File firefox = new File( home, ".mozilla/firefox" );
		// profiles.ini names the relative default profile p.default. Its prefs.js sets
		// network.proxy.type but gives no proxy host or port.
		write( new File( firefox, "profiles.ini" ), "[Profile0]\nName=default\nIsRelative=1\nPath=p.default\nDefault=1\n" );
		write( new File( firefox, "p.default/prefs.js" ), "user_pref(\"network.proxy.type\", 1);\n" );
		assertTrue( register().IsConnected( P ) );
	}

	@Test
	public void encryptedProductPropertiesAndTransactionLogAreReadOnTheWayToTheServer() throws Exception
	{
		String uid = "E5D5D9E8178A4312B9C0094442490497";
		// Written through EncryptedFileOutputStream, so the agent can only get these values by
		// decrypting the file.
		try ( OutputStream out = new EncryptedFileOutputStream( new File( home, uid + ".properties" ) ) )
		{
			out.write( ( "Server=" + url() + "\nVersion=1.00\nLanguage=1033\n" ).getBytes() );
		}
		try ( OutputStream out = new EncryptedFileOutputStream( new File( home, uid + ".trl" ) ) )
		{
			out.write( ( "<xml><rs:data>\n<z:row timestamp=\"2020-01-01 00:00:00.0\" group=\"g\" action=\"sealed\" stage=\"1\" value=\"\"/>"
				+ "</rs:data></xml>" ).getBytes() );
		}
		// No Register or SetHost is called, so the server address GetMessages uses comes from the
		// encrypted properties.
		Agent agent = new Agent();
		assertTrue( ids( agent.GetMessages( P ) ).contains( "101" ) );
		agent.uploadTransactionLog( P );
		// The row appears on the server only if the encrypted transaction log was read and
		// decrypted before upload.
		assertTrue( served( "uploads/" + P + ".trl.log" ).contains( "action=\"sealed\"" ) );
	}

	@Test
	public void anEncryptedPropertiesFileThatCannotBeDecryptedIsNotOverwritten() throws Exception
	{
		File file = new File( home, "E5D5D9E8178A4312B9C0094442490497.properties" );
		try ( OutputStream out = new EncryptedFileOutputStream( file ) )
		{
			out.write( ( "Server=" + url() + "\nVersion=1.00\nLanguage=1033\n" ).getBytes() );
		}
		// cut is one byte shorter than whole. Copying whole's last three bytes over cut's last
		// three drops the byte just before them: for 100 bytes, cut has 99 and whole[96] is gone.
		byte[] whole = Files.readAllBytes( file.toPath() ), cut = Arrays.copyOf( whole, whole.length - 1 );
		System.arraycopy( whole, whole.length - 3, cut, cut.length - 3, 3 ); // a ciphertext byte lost, "v01" kept
		Files.write( file.toPath(), cut );
		// Setting a property normally rewrites this file. The bytes staying equal to cut show that
		// the write was skipped when the content could not be decrypted.
		new Agent().setProperty( P, "LastCheckDate", "1" );
		assertArrayEquals( cut, Files.readAllBytes( file.toPath() ) );
	}
}
