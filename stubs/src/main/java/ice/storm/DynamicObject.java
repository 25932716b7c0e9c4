// Stand-in for part of the HTML rendering engine, which is not rebuilt here.
package ice.storm;

/** Marks objects that scripts can see. */
public interface DynamicObject {
}
