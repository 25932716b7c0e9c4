// Stand-in for part of the HTML rendering engine, which is not rebuilt here.
package ice.util.security;

/** Code to run with the engine's own permissions. */
public abstract class BoxedCode {
  public abstract Object run();
}
