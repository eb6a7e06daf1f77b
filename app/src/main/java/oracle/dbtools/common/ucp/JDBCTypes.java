package oracle.dbtools.common.ucp;

import java.sql.SQLException;
import java.sql.Wrapper;

import oracle.jdbc.proxy._Proxy_;

/**
 * A set of cheap helpers for troubling JDBC issues that are noisy in working code but otherwise
 * using mechanical boiler plate.
 */
public abstract class JDBCTypes {

	/** No instances. */
	private JDBCTypes() {}

	/**
	 * Unwrap {@code instance} as a {@code S} reference. If the instance is already a subtype of
	 * {@code S} it is returned directly. Failing that, if it is an Oracle proxy, it's delegate is
	 * returned. Failing that, it {@link Wrapper wrapper} is unwrapped. Failing that, the call is
	 * assumed to be a mistake.
	 * 
	 * @param instance
	 *            The instance to unwrap.
	 * @param subType
	 *            Base type that the instance is an interface, or wraps an interface of.
	 * 
	 * @return The unwrapped, or safe cast instance.
	 * 
	 * @throws ClassCastException
	 *             if the target instance cannot be returned as a {@code subType} instance.
	 */
	@SuppressWarnings("unchecked")
	public static <T, S extends T> S downcast(final T instance, final Class<S> subType)
			throws ClassCastException {
		// A null instance gives null, not a ClassCastException.
		if (instance == null) {
			return null;
		}

		final Class<?> instanceType = instance.getClass();

		// A direct subtype is returned without unwrapping.
		if (subType.isAssignableFrom(instanceType)) {
			return (S) instance;
		}

		/* delegate to the unwrap method to pickup unwrap error handling */
		return unwrap(instance, subType);
	}

	/**
	 * Unwrap {@code instance} as a {@code S} reference. If the instance is an Oracle proxy, it's
	 * delegate is returned. Failing that, if it {@link Wrapper wrapper} is unwrapped. Failing that, the
	 * call is assumed to be a mistake.
	 * 
	 * @param instance
	 *            The instance to unwrap.
	 * @param subType
	 *            Base type that the instance is an interface, or wraps an interface of.
	 * 
	 * @return The unwrapped instance.
	 * 
	 * @throws ClassCastException
	 *             if the target instance cannot be returned as a {@code subType} instance.
	 */
	@SuppressWarnings("unchecked")
	public static <T, S extends T> S unwrap(final T instance, final Class<S> subType)
			throws ClassCastException {
		if (instance == null) {
			return null;
		}

		// The proxy check comes before the Wrapper check, so a proxy's delegate is returned
		// without calling unwrap.
		if (instance instanceof _Proxy_) {
			// This cast is unchecked. A delegate of the wrong type fails only where the caller
			// uses the result, not here.
			return (S) ((_Proxy_) instance)._getDelegate_();
		} else if (instance instanceof Wrapper) {
			try {
				// A SQLException from unwrap becomes a ClassCastException carrying it as the
				// cause, so callers handle a single exception type.
				return ((Wrapper) instance).unwrap(subType);
			} catch (final SQLException e) {
				final ClassCastException cce = new ClassCastException("Cannot cast: " + instance.getClass()
						+ " to: " + subType);
				cce.initCause(e);
				throw cce;
			}
		}

		// An instance that is neither a proxy nor a Wrapper cannot be unwrapped.
		throw new ClassCastException("Cannot cast: " + instance.getClass() + " to: " + subType);
	}

	/**
	 * Test to see if the {@code instance} implements the {@code expectedSubType}.
	 * 
	 * @param expectedSubType
	 *            The sub-type to test against.
	 * @param instance
	 *            The instance to test.
	 * @return {@code true} if the instance is of the correct sub-type, {@code false} otherwise.
	 */
	public static <T, S extends T> boolean isInstanceOf(final Class<S> expectedSubType, final T instance) {
		if (instance == null) {
			return false;
		}

		// A direct subtype is answered without unwrapping.
		if (expectedSubType.isAssignableFrom(instance.getClass())) {
			return true;
		}

		// The unwrapped result's class is checked again, so a proxy delegate of another type gives
		// false. Any ClassCastException also gives false.
		try {
			final S cast = downcast(instance, expectedSubType);
			final Class<?> actualType = cast.getClass();
			return expectedSubType.isAssignableFrom(actualType);
		} catch (final ClassCastException cce) {
			return false;
		}
	}

}
