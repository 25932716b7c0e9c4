// Stand-in for part of the HTML rendering engine, which is not rebuilt here.
package ice.ssl;

import java.security.SecureRandom;

/** Holds the seeded random source once a SeedGenerator has made it. */
class RandomAdapter {
  private SecureRandom random;
  private long stamp;

  synchronized void setSeedAndStamp(SecureRandom random) {
    this.random = random;
    this.stamp = System.currentTimeMillis();
  }
}
