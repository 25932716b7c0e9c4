// Stand-in for part of the HTML rendering engine, which is not rebuilt here.
package ice.pilots.html4;

import java.util.Arrays;

import org.w3c.dom.events.EventListener;

/** Listener lists kept as flat arrays of (event name, capture, listener) triples. */
class DNodeListeners {
  static Object[] addEventListener(Object[] list, String name, boolean capture, EventListener l) {
    int n = list == null ? 0 : list.length;
    Object[] out = list == null ? new Object[3] : Arrays.copyOf(list, n + 3);
    out[n] = name;
    out[n + 1] = Boolean.valueOf(capture);
    out[n + 2] = l;
    return out;
  }

  static Object[] removeEventListener(Object[] list, String name, boolean capture, EventListener l) {
    for (int i = 0; list != null && i < list.length; i += 3) {
      if (list[i].equals(name) && list[i + 1].equals(Boolean.valueOf(capture)) && list[i + 2] == l) {
        Object[] out = new Object[list.length - 3];
        System.arraycopy(list, 0, out, 0, i);
        System.arraycopy(list, i + 3, out, i, list.length - i - 3);
        return out;
      }
    }
    return list;
  }
}
