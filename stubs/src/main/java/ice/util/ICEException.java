// Stand-in for part of the HTML rendering engine, which is not rebuilt here.
package ice.util;

/** An engine failure given by numeric codes. */
public class ICEException extends RuntimeException {
  public ICEException(int area, int kind, int code) {
    super("engine error " + area + "." + kind + "." + code);
  }
}
