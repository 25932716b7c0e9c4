// Stand-in for part of the HTML rendering engine, which is not rebuilt here.
package ice.storm;

public interface StormPrinter {
}
