// Stand-in for part of the HTML rendering engine, which is not rebuilt here.
package ice.util;

public class JavaVersion {
  /** Always true: the agent needs Java 17. */
  public static boolean isV14orGreater() { return true; }
}
