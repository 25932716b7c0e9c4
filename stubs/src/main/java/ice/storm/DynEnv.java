// Stand-in for part of the HTML rendering engine, which is not rebuilt here.
package ice.storm;

/** The script side's helpers for dynamic property access. */
public interface DynEnv {
  Object wrapMethod(DynamicObject thisObj, String name);
  Object wrapVoid();
  String toStr(Object[] args, int index);
}
