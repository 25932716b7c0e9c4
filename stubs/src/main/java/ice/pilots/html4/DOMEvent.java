// Stand-in for part of the HTML rendering engine, which is not rebuilt here.
package ice.pilots.html4;

import ice.storm.DynamicObject;

class DOMEvent implements DynamicObject {
  int typeId;
  boolean cancel;
  boolean defaultPrevented;
  private final Object target;

  DOMEvent(int typeId, Object target) {
    this.typeId = typeId;
    this.target = target;
  }

  int getTypeId() { return typeId; }
  Object getTarget() { return target; }
  void preventDefault() { defaultPrevented = true; }
}
