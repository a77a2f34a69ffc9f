/*
 * Keeps a labelled pool of generated MAC addresses that is loaded from and saved to settings and
 * fully regenerated once it is older than its lifetime. nextMac returns the current slot, then
 * moves to a different random slot.
 */
package app.core;

public final class PoolAllocation {
	private MacGenerator generator;
	final String label;
	final String[] macs;

	long refreshedAt;
	/**
	 * Lifetime in ms, as given to the constructor; refresh compares against this field.
	 */
	private final long lifetimeMs;
	private int index;
	
	public PoolAllocation(MacGenerator generator, String label, long lifetimeMs, int amount) {
		this.generator = generator;
		this.refreshedAt = 0;
		this.index = 0;
		this.label = label;
		this.lifetimeMs = lifetimeMs;

		this.macs = new String[amount];
		this.generator.settings.loadPool(this);
		refresh(true);
	}
	
	public final String nextMac() {
		refresh(false);
		String ret = macs[index];
		// Draws again until the new index differs from the one just used, so two calls in a row
		// return different slots.
		for (int previous = index; previous == index; ) {
			index = (generator.random.nextInt(1024) % macs.length);
		}
		return ret;
	}
	
	private void refresh(boolean regen) {
		long now = System.currentTimeMillis();
		boolean save = false;
		
		// A full regeneration happens when the pool has expired or the clock has gone backwards.
		// Because refreshedAt starts at 0, the first refresh regenerates unless loadPool stored a
		// time.
		if ((now > (refreshedAt + lifetimeMs)) || (now < refreshedAt)) {
			for (int i = 0; i < macs.length; i++) {
				macs[i] = MacGenerator.generate(generator);
			}
			refreshedAt = now;
			index = 0;
			save = true;			
		}

		// On construction with a pool that has not expired, only null or empty slots loaded from
		// settings are filled, and a random start index is chosen.
		if (!save && regen) {
			for (int i = 0; i < macs.length; i++) {
				if (
						(macs[i] == null) ||
						macs[i].equals("")
				) {
					macs[i] = MacGenerator.generate(generator);
					save = true;
				}
			}
			index = (generator.random.nextInt(1024) % macs.length);
		}
		
		if (save) generator.settings.savePool(this);
	}
}
