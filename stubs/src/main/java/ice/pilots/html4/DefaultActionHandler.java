// Stand-in for part of the HTML rendering engine, which is not rebuilt here.
package ice.pilots.html4;

class DefaultActionHandler implements DefaultEventHandler {
  DefaultActionHandler(ThePilot pilot) {}
}
