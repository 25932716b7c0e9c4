/*
 * Checks ProcessExec in two cases: a shell command that exits with 3 must end with status FINISHED
 * and exit code 3, and a command path that does not exist must throw ProcessExecException and
 * leave the status at ERROR.
 */
package isus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

public class ProcessExecTest
{
	@Test
	public void runsACommandAndReportsItsExitCode() throws Exception
	{
		ProcessExec pe = new ProcessExec( "", new String[] { "sh", "-c", "exit 3" } );
		pe.setProcessExecDelay( 0 );
		pe.executeProcess();
		assertEquals( ProcessExec.FINISHED, pe.getStatus() );
		assertEquals( 3, pe.getExitCode() );
	}

	@Test
	public void aMissingCommandEndsInProcessExecException()
	{
		ProcessExec pe = new ProcessExec( "/no/such/command" );
		try {
			pe.executeProcess();
			fail( "expected ProcessExecException" );
		}
		catch (ProcessExecException e) {
			assertEquals( ProcessExec.ERROR, pe.getStatus() );
		}
	}
}
