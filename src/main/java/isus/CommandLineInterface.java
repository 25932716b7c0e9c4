package isus;

import isus.shared.Tracer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Runs the product's Launcher program (property Launcher) on a downloaded file:
 * launcher, then the file, then the words of the command line, and waits for it to end.
 */
public class CommandLineInterface
{
	private String m_launcher;
	private String m_localPath;
	private String m_cmdLine;

	public CommandLineInterface(String launcher, String localPath, String cmdLine)
	{
		m_launcher = (launcher == null) ? "" : launcher.trim();
		m_localPath = (localPath == null) ? "" : localPath;
		m_cmdLine = (cmdLine == null) ? "" : cmdLine;
	}

	/**
	 * Runs the launcher and returns its exit code. A launcher that names an existing file is run
	 * as it is; otherwise it is split at white space, so "sh -x" runs sh with the argument -x.
	 */
	public int runCommand() throws UpdateServiceException
	{
		List args = new ArrayList();
		String command;
		if (new File(m_launcher).exists())
		{
			command = m_launcher;
		}
		else
		{
			StringTokenizer st = new StringTokenizer(m_launcher);
			if (!st.hasMoreTokens())
			{
				throw new UpdateServiceException("No launcher to run " + m_localPath);
			}
			command = st.nextToken();
			while (st.hasMoreTokens())
			{
				args.add(st.nextToken());
			}
		}
		args.add(m_localPath);
		StringTokenizer words = new StringTokenizer(m_cmdLine);
		while (words.hasMoreTokens())
		{
			args.add(words.nextToken());
		}

		Tracer.trace(this, "runCommand: " + command + " " + args.toString());
		ProcessExec pe = new ProcessExec(command, (String[])args.toArray(new String[args.size()]));
		try
		{
			pe.executeProcess();
		}
		catch (ProcessExecException pee)
		{
			Tracer.traceException(pee);
			throw new UpdateServiceException(pee.getMessage());
		}
		Tracer.trace(this, "runCommand exit code: " + pe.getExitCode());
		return pe.getExitCode();
	}
}
