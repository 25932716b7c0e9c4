package isus.shared;

import java.io.PrintStream;

// Debug traces. Quiet unless the system property isus.trace is "true";
// traces go to System.err because a parent process may read System.out.

public class Tracer {

    public static final String TRACE_PROPERTY = "isus.trace";

    private static boolean isEnabled() {
        try {
            return Boolean.getBoolean(TRACE_PROPERTY);
        } catch (SecurityException se) {
            return false;
        }
    }

    public static void trace(Object source, String msg) {
        if (!isEnabled())
            return;
        PrintStream out = System.err;
        if (source != null)
            out.println("[" + source.getClass().getName() + "] " + msg);
        else
            out.println(msg);
    }

    public static void traceException(Exception e) {
        if (!isEnabled() || e == null)
            return;
        e.printStackTrace(System.err);
    }
}
