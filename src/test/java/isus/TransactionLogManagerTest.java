package isus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import isus.shared.TemporaryHomes;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Rule;
import org.junit.Test;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class TransactionLogManagerTest
{
	private static final String PRODUCT = "{E5D5D9E8-178A-4312-B9C0-094442490497}";

	@Rule
	public TemporaryHomes tmp = new TemporaryHomes();

	@Test
	public void loggedRowsNeedAnUploadUntilTheUploadMarkerFollowsThem() throws Exception
	{
		File home = tmp.newFolder( "product" );
		AgentEx agent = new AgentEx();
		agent.setProductBaseDir( home.getPath() );
		assertFalse( new TransactionLogManager( PRODUCT, home.getPath() ).isUploadRequired() );

		agent.logTransaction( PRODUCT, "16", "first", Integer.valueOf( 1 ), "done" );
		agent.logTransaction( PRODUCT, "4", "second", Integer.valueOf( 2 ), (Integer) null );

		NodeList rows = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse( new File( home, "E5D5D9E8178A4312B9C0094442490497.trl" ) ).getElementsByTagName( "z:row" );
		assertEquals( 2, rows.getLength() );
		Element first = (Element) rows.item( 0 );
		assertEquals( "16/first/1/done", first.getAttribute( "group" ) + "/" + first.getAttribute( "action" ) + "/"
				+ first.getAttribute( "stage" ) + "/" + first.getAttribute( "value" ) );
		assertEquals( "", ( (Element) rows.item( 1 ) ).getAttribute( "value" ) );
		assertTrue( new TransactionLogManager( PRODUCT, home.getPath() ).isUploadRequired() );

		new TransactionLogManager( PRODUCT, home.getPath() ).putUploadMarker();
		assertFalse( new TransactionLogManager( PRODUCT, home.getPath() ).isUploadRequired() );

		agent.logTransaction( PRODUCT, "16", "third", Integer.valueOf( 3 ), "" );
		assertTrue( new TransactionLogManager( PRODUCT, home.getPath() ).isUploadRequired() );
	}
}
