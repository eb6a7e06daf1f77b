/*
 * Holds four cache settings that never change once built. A Builder starts at 0, 0, no expiry
 * value and disabled. It takes values set directly or read from a Configuration under a prefix,
 * and build copies them. modify turns a built configuration back into a builder with the same four
 * values, so a caller can change some and build again.
 */
package oracle.dbtools.cache;

import oracle.dbtools.plugin.api.conf.Configuration;
import oracle.dbtools.plugin.api.conf.TimeDuration;

/**
 * The sizing and expiry of a cache.
 */
public class CacheConfiguration {

	private CacheConfiguration(Builder b) {
		this.initialCapacity = b.initialCapacity;
		this.maximumSize = b.maximumSize;
		this.expireAfterWrite = b.expireAfterWrite;
		this.enabled = b.enabled;
	}

	public boolean enabled() {
		return enabled;
	}

	public int initialCapacity() {
		return initialCapacity;
	}

	public long maximumSize() {
		return maximumSize;
	}

	public TimeDuration expireAfterWrite() {
		return expireAfterWrite;
	}

	public Builder modify() {
		return new Builder().initialCapacity(initialCapacity).maximumSize(maximumSize).expireAfterWrite(expireAfterWrite)
				.enabled(enabled);
	}

	private final int initialCapacity;
	private final long maximumSize;
	private final TimeDuration expireAfterWrite;
	private final boolean enabled;

	public static class Builder {

		public Builder initialCapacity(int initialCapacity) {
			this.initialCapacity = initialCapacity;
			return this;
		}

		public Builder maximumSize(long maximumSize) {
			this.maximumSize = maximumSize;
			return this;
		}

		public Builder expireAfterWrite(TimeDuration expireAfterWrite) {
			this.expireAfterWrite = expireAfterWrite;
			return this;
		}

		public Builder enabled(boolean enabled) {
			this.enabled = enabled;
			return this;
		}

		/**
		 * Takes the settings prefix + {@code .initialCapacity}, {@code .maximumSize},
		 * {@code .expireAfterWrite} and {@code .enabled} that the configuration has.
		 */
		public Builder conf(Configuration conf, String prefix) {
			// Each setting is read only when present; an absent one keeps what the builder already
			// had, so conf can follow direct setter calls without undoing them.
			String value = conf.get(prefix + ".initialCapacity");
			if (value != null) {
				// Surrounding spaces are trimmed; text that is not a number throws
				// NumberFormatException.
				initialCapacity(Integer.parseInt(value.trim()));
			}
			value = conf.get(prefix + ".maximumSize");
			if (value != null) {
				maximumSize(Long.parseLong(value.trim()));
			}
			value = conf.get(prefix + ".expireAfterWrite");
			if (value != null) {
				expireAfterWrite(TimeDuration.valueOf(value));
			}
			value = conf.get(prefix + ".enabled");
			if (value != null) {
				// parseBoolean gives true only for true in any letter case; any other text, such
				// as yes, gives false without an error.
				enabled(Boolean.parseBoolean(value.trim()));
			}
			return this;
		}

		public CacheConfiguration build() {
			return new CacheConfiguration(this);
		}

		private int initialCapacity;
		private long maximumSize;
		private TimeDuration expireAfterWrite;
		private boolean enabled;
	}
}
