// Stand-in for part of the HTML rendering engine, which is not rebuilt here.
package ice.ssl;

/** Byte helpers for SSL messages. */
class Util {
  /** The low len bytes of value, big-endian. */
  static byte[] toByteArray(int value, int len) {
    byte[] b = new byte[len];
    toByteArray(value, b, 0, len);
    return b;
  }

  /** Writes the low len bytes of value, big-endian, into dst at off. */
  static void toByteArray(int value, byte[] dst, int off, int len) {
    for (int i = len - 1; i >= 0; i--, value >>>= 8) dst[off + i] = (byte) value;
  }
}
