// Stand-in for part of the HTML rendering engine, which is not rebuilt here.
package ice.pilots.html4;

import ice.storm.DynEnv;
import ice.storm.DynamicObject;

/** A node of the document tree. The stand-in document builds no tree. */
class DNode implements DynamicObject {
  DDocument doc;
  DNode parent;
  DNode next;
  DNode prev;
  int tagId;

  int getNameId() { return tagId; }
  DNode getFirstDChild() { return null; }
  DNode getParentDNode() { return parent; }
  DAttr getDAttr(int id) { return null; }
  void setDAttr(int id, Object value, boolean notify) {}
  Object getSlot(String name, DynEnv env) { return null; }
}
