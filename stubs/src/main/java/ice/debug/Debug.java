// Stand-in for part of the HTML rendering engine, which is not rebuilt here.
package ice.debug;

/** Error and trace output on stderr. Exceptions are always printed; traces only with -Dice.debug.trace=true. */
public class Debug {
  public static boolean ex = true;
  public static boolean trace = Boolean.getBoolean("ice.debug.trace");

  public static void ex(Throwable t) { t.printStackTrace(); }
  public static void trace(String message) { if (trace) System.err.println(message); }
  public static void traceStack(String message) { if (trace) new Throwable(message).printStackTrace(); }
}
