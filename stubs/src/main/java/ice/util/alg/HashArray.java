// Stand-in for part of the HTML rendering engine, which is not rebuilt here.
package ice.util.alg;

import java.util.ArrayList;

/** A small map that keeps insertion order; int keys are stored as Integer. */
public class HashArray {
  private final ArrayList<Entry> entries = new ArrayList<>();

  public HashArray() {}
  public HashArray(int flags) {}

  public synchronized void put(Object key, Object value) {
    for (Entry e : entries) {
      if (e.key.equals(key)) {
        e.value = value;
        return;
      }
    }
    entries.add(new Entry(key, value));
  }

  public void put(int key, Object value) { put(Integer.valueOf(key), value); }

  public synchronized Object get(int key) {
    for (Entry e : entries) if (e.key.equals(Integer.valueOf(key))) return e.value;
    return null;
  }

  public synchronized Entry[] getEntries() { return entries.toArray(new Entry[0]); }

  public Iterator newIterator() { return new Iterator(getEntries()); }

  /** No further changes are expected; nothing to do here. */
  public void sealObject() {}

  public static class Entry {
    private final Object key;
    public Object value;
    Entry(Object key, Object value) { this.key = key; this.value = value; }
    public Object key() { return key; }
    public int index() { return key instanceof Integer ? (Integer) key : -1; }
  }

  public static class Iterator {
    private final Entry[] all;
    private int pos;
    Iterator(Entry[] all) { this.all = all; }
    public void start() { pos = 0; }
    public boolean done() { return pos >= all.length; }
    public void next() { pos++; }
    public Entry entry() { return all[pos]; }
  }
}
