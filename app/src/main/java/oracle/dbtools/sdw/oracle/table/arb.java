package oracle.dbtools.sdw.oracle.table;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import oracle.dbtools.common.TranslatableMessage;

/**
 * An interface class for arb to enable externalized messages.
 */

public class arb {
	/**
	 * Each key value equals its constant name. The bundle must define entries under exactly these
	 * names.
	 */
	public static final String NAME_006 = "NAME_006"; //$NON-NLS-1$
    public static final String NAME_005 = "NAME_005"; //$NON-NLS-1$
    public static final String NAME_004 = "NAME_004"; //$NON-NLS-1$
    public static final String NAME_003 = "NAME_003"; //$NON-NLS-1$
    public static final String NAME_002 = "NAME_002"; //$NON-NLS-1$
    public static final String NAME_001 = "NAME_001"; //$NON-NLS-1$
	public static final String NAME_000 = "NAME_000"; //$NON-NLS-1$

	private static final String BUNDLE_NAME = "oracle.dbtools.sdw.oracle.table.arb";

    /** The internal instance of this class. */
    private static final arb INSTANCE = new arb();
    /**
     * The bundle is loaded once, while INSTANCE is built during class initialization, with the
     * default locale of that moment. A missing bundle makes getBundle throw and class
     * initialization fail.
     */
    private final ResourceBundle m_bundle = ResourceBundle.getBundle(BUNDLE_NAME,
            Locale.getDefault(), arb.class.getClassLoader());


    /**
     * Constructor.
     */
    private arb() {
    }

    /**
     * Returns a translatable message from the specified message identifier without message 
     * arguments.
     * 
     * @param messageId the identifier of the message to be returned
     * 
     * @return a translatable message created from the specified message
     * identifier
     */
    public static TranslatableMessage from(String messageId) {
        // Passing an empty array guarantees the varargs overload a non-null, zero-length argument
        // list.
        return from(messageId, new Object[0]);
    }

    /**
     * Returns a translatable message from the specified message identifier and
     * message arguments.
     * <p>
     * If there are no message arguments, invoke {@link #from(String)}.
     * 
     * @param messageId the identifier of the message to be returned
     * @param arguments the arguments of the message to be returned
     * 
     * @return a translatable message created from the specified message
     * identifier and message arguments
     */
    public static TranslatableMessage from(String messageId,
            Object... arguments) {

        // The bundle is not consulted here, so an unknown key goes unnoticed at this point.
        return new TranslatableMessage(arb.class, messageId, "",
                arguments);
    }

    /**
     * Returns a String from the message bundle with the specified key. If the
     * key is not found in the bundle, then the value returned is: "!" + key +
     * "!"
     * 
     * @param key the key to look up
     * 
     * @return the string in the message bundle with the specified key or:
     * "!"+key+"!"
     */
    protected String getStringImpl(String key) {
        try {
            return m_bundle.getString(key);
        } catch (MissingResourceException e) {
            // key is a String, so '!' + key is string concatenation. A missing "NAME_000" yields
            // "!NAME_000!".
            return '!' + key + '!'; // $NON-NLS-1$ $NON-NLS-1$
        }
    }

    /**
     * Returns a String from the message bundle with the specified key.
     * <p>
     * Convenience for:
     * 
     * <pre>
     * return INSTANCE.getStringImpl(key);
     * </pre>
     * 
     * @param key the key to look up
     * 
     * @return the string in the message bundle with the specified key or:
     * "!"+key+"!"
     * 
     * @see #get(String)
     */
    public static String getString(String key) {
        return INSTANCE.getStringImpl(key);
    }

    /**
     * Returns a String from the message bundle with the specified key.
     * 
     * @param key the key to look up
     * 
     * @return the string in the message bundle with the specified key or:
     * "!"+key+"!"
     * 
     * @see #getString(String)
     */
    public static String get(String key) {
        return getString(key);
    }

    /**
     * Formats the message bundle value using the specified arguments.
     * 
     * @param key the key to look up
     * @param arguments the arguments to substitute in the resulting string
     * 
     * @return the formatted message
     */
    protected String formatImpl(String key, Object... arguments) {
        try {
            // In bundle values, {n} marks an argument and single quotes escape. "Table {0}" with
            // "EMP" gives "Table EMP". For a missing key the arguments are ignored.
            return MessageFormat.format(m_bundle.getString(key), arguments);
        } catch (MissingResourceException e) {
            return '!' + key + '!'; // $NON-NLS-1$ $NON-NLS-1$
        }
    }

    /**
     * Formats the message bundle value using the specified arguments. 
     * <p>
     * Convenience for:
     * <pre>
     * INSTANCE.formatImpl(key, arguments)
     * </pre>
     * 
     * @param key the key to look up
     * @param arguments the arguments to substitute in the resulting string
     * 
     * @return the formatted message
     */
    public static String format(String key, Object... arguments) {
        return INSTANCE.formatImpl(key, arguments);
    }

    /**
     * Returns an Integer from the message bundle with the specified key.
     * 
     * @param key the key to look up
     * 
     * @return the value in the message bundle with the specified key
     */
    public final Integer getIntegerImpl(String key) {
        // A one-letter value returns its char code ("A" gives 65). Anything else is parsed ("7"
        // gives 7). A missing key's "!key!" makes Integer.valueOf throw NumberFormatException.
        String s = getStringImpl(key);

        // if value is one char long and it's a letter, return
        // it's character code. Otherwise parse a literal integer
        // value.

        if ((s.length() == 1) && Character.isLetter(s.charAt(0)))
            return new Integer(s.charAt(0));
        else
            return Integer.valueOf(s);
    }

    /**
     * Returns an Integer from the message bundle with the specified key.
     * <p>
     * Convenience for:
     *
     * <pre>
     * return INSTANCE.getIntegerImpl(key);
     * </pre>
     *
     * @param key the key to look up
     *
     * @return the value in the message bundle with the specified key
     */
    public static Integer getInteger(String key) {
        return INSTANCE.getIntegerImpl(key);
    }

    /**
     * Returns the resource bundle associated with this class. Note that there
     * is no guarantee that the bundle loaded will correspond to the locale
     * specified. A best effort attempt will be made to find a matching bundle
     * but if one cannot be found, the default will be used.
     * 
     * @param locale the locale to be used to load the required bundle.
     * 
     * @return the resource bundle used by this class.
     */
    public static ResourceBundle getBundle(Locale locale) {
        // This is a new lookup on each call, and null means the default locale. The cached
        // m_bundle is not used.
        return ResourceBundle.getBundle(BUNDLE_NAME, locale == null ? Locale.getDefault() : locale, arb.class.getClassLoader());
    }

    /**
     * Returns the default bundle for this class. The bundle loaded is based on
     * the default properties. You should normally do
     * <tt>arb.getBundle(Locale.getDefault())</tt> to be
     * explicit.
     * 
     * @return the default resource bundle used by this class.
     */
    public static ResourceBundle getBundle() {
        // This is the bundle fixed at class initialization. Changing the default locale later has
        // no effect on it.
        return INSTANCE.m_bundle;
    }

}
