package isus;

import isus.shared.Tracer;

// Writes an exception's stack trace to the trace output (only when tracing is on).

public class LOG {

	public static void dumpStack(Exception e) {
		Tracer.traceException(e);
	}
}
