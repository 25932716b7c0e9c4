// Stand-in for part of the HTML rendering engine, which is not rebuilt here.
package ice.ssl;

/** Per-connection SSL state. */
class ConnectionState {
}
