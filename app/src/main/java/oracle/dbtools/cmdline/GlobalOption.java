/*
 * Describes one option given before the command, built as named, then description and hasArgument,
 * then build. Main reads name and hasArgument while parsing and prints description in its help.
 */
package oracle.dbtools.cmdline;

import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.plugin.api.i18n.Translatable;

/**
 * An option {@code --name} given before the command, followed by its value when it has an
 * argument.
 */
public final class GlobalOption {
	private GlobalOption(Builder b) {
		this.name = b.name;
		this.description = b.description;
		this.hasArgument = b.hasArgument;
	}

	public String name() {
		return name;
	}

	public Translatable description() {
		return description;
	}

	public boolean hasArgument() {
		return hasArgument;
	}

	public static Builder named(String name) {
		return new Builder(name);
	}

	private final String name;
	private final Translatable description;
	private final boolean hasArgument;

	public static final class Builder {
		private Builder(String name) {
			this.name = name;
		}

		/**
		 * Leaving it unset makes help fail, since help calls toString on the description of every
		 * global option.
		 */
		public Builder description(TranslatableMessage description) {
			this.description = description;
			return this;
		}

		/**
		 * Defaults to false, in which case the option is a flag and takes no value.
		 */
		public Builder hasArgument(boolean hasArgument) {
			this.hasArgument = hasArgument;
			return this;
		}

		public GlobalOption build() {
			return new GlobalOption(this);
		}

		private final String name;
		private Translatable description;
		private boolean hasArgument;
	}
}
