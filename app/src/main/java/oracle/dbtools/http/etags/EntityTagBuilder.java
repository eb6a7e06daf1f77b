/*
 * Collects text through chained calls and turns it into an entity tag in build. By default the
 * text is digested and Base64-encoded. The value is then put in double quotes, with a W/ prefix
 * when the strength is WEAK.
 */
package oracle.dbtools.http.etags;

import oracle.dbtools.common.util.Base64;
import oracle.dbtools.common.util.Digests;
import oracle.dbtools.plugin.api.servlet.EntityTag;

/**
 * Builds a tag from the appended text, hashed unless digest(false) was set.
 */
class EntityTagBuilder implements EntityTag.Builder {
	private final StringBuilder text = new StringBuilder();
	/**
	 * By default the text is digested and the tag is STRONG, so append followed by build gives a
	 * quoted hash.
	 */
	private boolean digest = true;
	private EntityTag.Strength strength = EntityTag.Strength.STRONG;

	@Override
	public EntityTagBuilder append(String text) {
		this.text.append(text);
		return this;
	}

	@Override
	public EntityTagBuilder digest(boolean digest) {
		this.digest = digest;
		return this;
	}

	@Override
	public EntityTagBuilder strength(EntityTag.Strength strength) {
		this.strength = strength;
		return this;
	}

	@Override
	public EntityTag build() {
		// With digest(false), the raw text is quoted as it stands. For example, append("v1") gives
		// "v1" in quotes when strong, or W/ followed by "v1" in quotes when weak.
		String value = digest ? Base64.byteArrayToBase64(Digests.builder().digest(text).build()) : text.toString();
		return new Tag((strength == EntityTag.Strength.WEAK ? "W/" : "") + '"' + value + '"');
	}

	private static final class Tag implements EntityTag {
		private final String text;

		Tag(String text) {
			this.text = text;
		}

		@Override
		public int length() {
			return text.length();
		}

		@Override
		public char charAt(int index) {
			return text.charAt(index);
		}

		@Override
		public CharSequence subSequence(int start, int end) {
			return text.subSequence(start, end);
		}

		/**
		 * Tags are equal only when their whole text matches, so a weak tag and a strong tag of the
		 * same value differ.
		 */
		@Override
		public boolean equals(Object obj) {
			return obj instanceof Tag && ((Tag) obj).text.equals(text);
		}

		@Override
		public int hashCode() {
			return text.hashCode();
		}

		@Override
		public String toString() {
			return text;
		}
	}
}
