package ice.ssl;

import java.security.SecureRandom;

/**
 *  SeedGenerator produces seed data in background for a RandomAdapter
 */
class SeedGenerator implements Runnable {

	RandomAdapter adapter;

	public SeedGenerator (RandomAdapter adapter) {
		this.adapter = adapter;
	}

	/**
	 * Creates a fresh SecureRandom and passes it to the adapter on the thread running this.
	 */
	public void run() {
		SecureRandom random = new SecureRandom();
		adapter.setSeedAndStamp(random);
	}

}// SeedGenerator
