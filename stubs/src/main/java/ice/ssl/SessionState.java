// Stand-in for part of the HTML rendering engine, which is not rebuilt here.
package ice.ssl;

/** Per-session SSL state. */
class SessionState {
  /** The negotiated protocol; 1 means the version 2 record format. */
  int nowProto;
}
