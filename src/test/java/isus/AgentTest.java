package isus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import isus.shared.TemporaryHomes;
import isus.shared.UpdateServiceProperties;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;

public class AgentTest
{
	private static final String PRODUCT = "{E5D5D9E8-178A-4312-B9C0-094442490497}";

	@Rule
	public TemporaryHomes tmp = new TemporaryHomes();

	@Test
	public void registeringTwoInstancesKeepsOneValuePerInstanceInTheProductProperties() throws Exception
	{
		File home = tmp.newFolder( "product" );
		Agent agent = new Agent();
		agent.setProductBaseDir( home.getPath() );
		agent.setCentralHome( tmp.central.getPath() );

		agent.RegisterEx( PRODUCT, "1.0", "1033", "First" );
		agent.RegisterEx( PRODUCT, "2.0", "1031", "Second" );

		assertEquals( "1.0\u00a62.0", agent.getProperty( PRODUCT, "Version" ) );
		IInstances instances = agent.EnumInstances( PRODUCT );
		assertEquals( 2, instances.getlength() );
		assertEquals( "First", instances.item( 0 ).getName() );
		assertEquals( "Second", instances.item( 1 ).getName() );

		UpdateServiceProperties props = new UpdateServiceProperties( home.getPath(), PRODUCT );
		assertEquals( "1.0", props.getProperty( "Version", "First" ) );
		assertEquals( "2.0", props.getProperty( "Version", "Second" ) );
		assertEquals( "1031", props.getProperty( "Language", "Second" ) );
		assertTrue( new File( home, "E5D5D9E8178A4312B9C0094442490497.properties" ).isFile() );
	}
}
