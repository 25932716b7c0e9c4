// Stand-in for part of the HTML rendering engine, which is not rebuilt here.
package ice.util.security;

public class SecurityKit {
  /** There is no security manager to satisfy, so the code simply runs. */
  public static Object doPrivileged(BoxedCode code) { return code.run(); }
}
