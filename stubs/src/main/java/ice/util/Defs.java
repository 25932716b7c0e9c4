// Stand-in for part of the HTML rendering engine, which is not rebuilt here.
package ice.util;

/** Settings read from system properties. */
public final class Defs {
  public static final int NO_SYNCHRONIZATION = 1;

  private Defs() {}

  public static String sysProperty(String key) {
    try {
      return System.getProperty(key);
    } catch (SecurityException e) {
      return null;
    }
  }

  public static boolean sysPropertyBoolean(String key, boolean def) {
    String value = sysProperty(key);
    return value == null ? def : value.equalsIgnoreCase("true");
  }

  public static boolean booleanProperty(String key, boolean def) { return sysPropertyBoolean(key, def); }
  public static boolean booleanProperty(String key) { return sysPropertyBoolean(key, false); }
}
