/*
 * Builds the JSON error body a broker returns, with "error" and "description" fields, from any
 * exception. The error is named after the exception's simple class name. For exceptions that carry
 * reasons, the description joins the localized text of each targeted reason; otherwise it uses the
 * exception's localized message.
 */
package oracle.dbtools.dbapi.openservicebroker;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Iterator;

import oracle.dbtools.common.locale.LocalePreference;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.http.errors.HasReasons;
import oracle.dbtools.http.errors.Reason;

public class ServiceBrokerError {

	@JsonProperty("error")
	protected String error;

	@JsonProperty("description")
	protected String description;

	/**
	 * Each targeted reason is trimmed and given a closing period unless it already ends in '.',
	 * '!' or '?', then a space; the final trim drops the trailing space. For example, "Bad name"
	 * and "Missing field!" give "Bad name. Missing field!". Reasons with no target are skipped,
	 * and if none remain the description is empty.
	 */
	public static Object from(final LocalePreference localePreference, final Throwable cause) {
		final ServiceBrokerError serviceBrokerError = new ServiceBrokerError();
		serviceBrokerError.error = cause.getClass().getSimpleName();
		if (cause instanceof HasReasons) {
			final StringBuilder description = new StringBuilder();
			for (final Iterator<Reason> reasons = ((HasReasons) cause).reasons().iterator(); reasons.hasNext();) {
				final Reason reason = reasons.next();
				final String target = reason.target();
				if (!NullOrEmpty.nullOrEmpty(target)) {
					description.append(reason.toString(localePreference).trim());
					final char lastChar = description.charAt(description.length() - 1);
					if (lastChar != '.' && lastChar != '!' && lastChar != '?') {
						description.append(".");
					}
					description.append(" ");
				}
			}
			serviceBrokerError.description = description.toString().trim();
		} else {
			serviceBrokerError.description = cause.getLocalizedMessage();
		}
		return serviceBrokerError;
	}
}
