package oracle.dbtools.sdw.installer;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import oracle.dbtools.common.TranslatableMessage;

/**
 * An interface class for SDW to enable externalized messages.
 */

public class SDWInstallMessages {
	// Installation parameters
	public static final String HOST = "HOST"; //$NON-NLS-1$
	/**
	 * These are parameter names, and each value equals its constant name.
	 */
	public static final String SYS_USER = "SYS_USER"; //$NON-NLS-1$
	public static final String SYS_PASSWORD = "SYS_PASSWORD";
	public static final String DESCRIPTION = "DESCRIPTION";
	public static final String SCHEMA = "SCHEMA";
	public static final String PORT = "PORT";
	public static final String SERVICE_NAME = "SERVICE_NAME";

	private static final String BUNDLE_NAME = "oracle.dbtools.sdw.installer.SDWInstallMessages";

    /** The internal instance of this class. */
    private static final SDWInstallMessages INSTANCE = new SDWInstallMessages();
    /**
     * The bundle is loaded once, when INSTANCE is built during class initialization, using the
     * default locale at that moment. If no bundle is found, getBundle throws
     * MissingResourceException and class initialization fails.
     */
    private final ResourceBundle m_bundle = ResourceBundle.getBundle(BUNDLE_NAME,
            Locale.getDefault(), SDWInstallMessages.class.getClassLoader());


    /**
     * Constructor.
     */
	private SDWInstallMessages() {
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
    	// The empty array means the varargs overload always receives a non-null, zero-length
    	// argument list.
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

        // No bundle lookup happens here, so a missing key is not detected when the message is
        // built.
        return new TranslatableMessage(SDWInstallMessages.class, messageId, "",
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
            // Because key is a String, '!' + key concatenates rather than adding char codes. A
            // missing "HOST" yields "!HOST!".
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
            // MessageFormat treats {n} as placeholders and single quotes in bundle values as
            // escapes. For example, "Schema {0}" with "HR" gives "Schema HR". For a missing key
            // the arguments are dropped.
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
        // A single letter returns its char code: "A" gives 65. A single digit is parsed instead:
        // "7" gives 7. A missing key yields "!key!", so Integer.valueOf throws
        // NumberFormatException.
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
        // This does a fresh lookup on every call, and a null locale falls back to the default. It
        // does not return the cached m_bundle.
        return ResourceBundle.getBundle(BUNDLE_NAME, locale == null ? Locale.getDefault() : locale, SDWInstallMessages.class.getClassLoader());
    }

    /**
     * Returns the default bundle for this class. The bundle loaded is based on
     * the default properties. You should normally do
     * <tt>SDWInstallMessages.getBundle(Locale.getDefault())</tt> to be
     * explicit.
     * 
     * @return the default resource bundle used by this class.
     */
    public static ResourceBundle getBundle() {
        // This is the bundle fixed at class initialization. A later Locale.setDefault does not
        // change it.
        return INSTANCE.m_bundle;
    }

}
