/*
 * Looks up localized command-line message text by key in a resource bundle that is loaded once,
 * for the default locale, into one shared instance. The public String constants are the keys. The
 * static getString, get, format and getInteger calls all delegate to that instance. The from
 * methods instead wrap a key and its arguments in a TranslatableMessage to be rendered later. A
 * key that is absent from the bundle comes back as the key wrapped in exclamation marks instead of
 * throwing, so a missing translation shows up in the output. getBundle returns either the shared
 * bundle or a newly looked-up bundle for another locale.
 */
package oracle.dbtools.cmdline;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import oracle.dbtools.common.TranslatableMessage;

public class CommandMessages {

    /**
     * Each constant's value is identical to its name and serves as the bundle key. A key with no
     * entry in the properties resources is still accepted, but lookups then return the marked form
     * described below.
     */
    public static final String ARRAY_ARGUMENT_NOT_LAST = "ARRAY_ARGUMENT_NOT_LAST";
    public static final String PARAMETERFILE_2 = "PARAMETERFILE_2";
    public static final String INSTRUCTIONSTANDALONE = "INSTRUCTIONSTANDALONE";
    public static final String GLOBAL_OPTIONS = "GLOBAL_OPTIONS";
    public static final String HTTP_WALLET_HOST = "HTTP_WALLET_HOST";
    public static final String PROMPT_NOT_CONFIGURED = "PROMPT_NOT_CONFIGURED";
    public static final String ERR_NO_CONSOLE = "ERR_NO_CONSOLE";
    public static final String HTTP_WALLET_PASSWORD = "HTTP_WALLET_PASSWORD";
    public static final String ARGUMENTS = "ARGUMENTS";
    public static final String UPDATE_PLUGIN_DESCRIPTION = "UPDATE_PLUGIN_DESCRIPTION";
    public static final String ERR_INVALID_VALUE = "ERR_INVALID_VALUE";
    public static final String HTTP_WALLET_PASSWORD_MAKEUP = "HTTP_WALLET_PASSWORD_MAKEUP";
    public static final String CONFIGDIR_DESCRIPTION = "CONFIGDIR_DESCRIPTION";
    public static final String INSTALL_TYPE = "INSTALL_TYPE";
    public static final String UPDATE_PLUGIN_NO_JARS = "UPDATE_PLUGIN_NO_JARS";
    public static final String MISSING_ARGUMENT_VALUE = "MISSING_ARGUMENT_VALUE";
    public static final String HELP_COMMAND = "HELP_COMMAND";
    public static final String OAM_CONFIGURED = "OAM_CONFIGURED";
    public static final String WALLET_OPTION = "WALLET_OPTION";
    public static final String VERSIONNUM_ERROR = "VERSIONNUM_ERROR";
    public static final String HTTP_WALLET_OAUTH_TOKEN_REQUEST_FORMAT = "HTTP_WALLET_OAUTH_TOKEN_REQUEST_FORMAT";
    public static final String ERR_PARAM_MISSING = "ERR_PARAM_MISSING";
    public static final String INSTALL_LOGDIR = "INSTALL_LOGDIR";
    public static final String PROMPT_START_STANDALONE = "PROMPT_START_STANDALONE";
    public static final String MISSING_OPTION_VALUE = "MISSING_OPTION_VALUE";
    public static final String HTTP_WALLET_OAUTH_PASSWORD_CONFIRM = "HTTP_WALLET_OAUTH_PASSWORD_CONFIRM";
    public static final String PRESERVEPARAMFILE_OPTION = "PRESERVEPARAMFILE_OPTION";
    public static final String DEBUG_OPTION = "DEBUG_OPTION";
    public static final String MKSTORE = "MKSTORE";
    public static final String UPDATE_PLUGIN_JAR_NOT_FOUND = "UPDATE_PLUGIN_JAR_NOT_FOUND";
    public static final String ERR_PARAM_INVALID_VALUE = "ERR_PARAM_INVALID_VALUE";
    public static final String CONSOLE_PASSWORD_DOES_NOT_MATCH = "CONSOLE_PASSWORD_DOES_NOT_MATCH";
    public static final String OAM_CONFIG = "OAM_CONFIG";
    public static final String ORAPKI = "ORAPKI";
    public static final String ERR_MISSING_PARAM = "ERR_MISSING_PARAM";
    public static final String SETCONFIGDIR = "SETCONFIGDIR";
    public static final String OPTION_NUMBER = "OPTION_NUMBER";
    public static final String HTTP_WALLET_FOLDER = "HTTP_WALLET_FOLDER";
    public static final String CONFIGDIRNOTFOUND = "CONFIGDIRNOTFOUND";
    public static final String HTTP_WALLET_TOKEN_ENDPOINT = "HTTP_WALLET_TOKEN_ENDPOINT";
    public static final String INVALIDCOMMAND = "INVALIDCOMMAND";
    public static final String NOCONFIGDIR = "NOCONFIGDIR";
    public static final String HTTP_WALLET_USER = "HTTP_WALLET_USER";
    public static final String ERR_FILE_NOT_FOUND = "ERR_FILE_NOT_FOUND";
    public static final String INSTRUCTIONSCOMMANDS = "INSTRUCTIONSCOMMANDS";
    public static final String ECHO = "ECHO";
    public static final String HTTP_WALLET_PASSWORDS_DO_NOT_MATCH = "HTTP_WALLET_PASSWORDS_DO_NOT_MATCH";
    public static final String WEBXMLNOTFOUND = "WEBXMLNOTFOUND";
    public static final String VERSION = "VERSION";
    public static final String MODIFYCONFIGDIR = "MODIFYCONFIGDIR";
    public static final String UPDATE_PLUGIN_JAR_UPDATED = "UPDATE_PLUGIN_JAR_UPDATED";
    public static final String GETCONFIGDIR = "GETCONFIGDIR";
    public static final String CONSOLE_CONFIRM_PASSWORD = "CONSOLE_CONFIRM_PASSWORD";
    public static final String DEFAULT_CMD_DESCRIPTION = "DEFAULT_CMD_DESCRIPTION";
    public static final String PROMPT_CONFIG_DIR = "PROMPT_CONFIG_DIR";
    public static final String HTTP_WALLET_ENTER_BASIC_PASSWORD = "HTTP_WALLET_ENTER_BASIC_PASSWORD";
    public static final String CONFIG_OPTION = "CONFIG_OPTION";
    public static final String RECORD_OPTION = "RECORD_OPTION";
    public static final String SECRETS_OPTION = "SECRETS_OPTION";
    public static final String OPTION_INVALID = "OPTION_INVALID";
    public static final String COMMANDLIST = "COMMANDLIST";
    public static final String CONSOLE_PASSWORD_EMPTY = "CONSOLE_PASSWORD_EMPTY";
    public static final String VERBOSE_OPTION = "VERBOSE_OPTION";
    public static final String PARAMETERFILE = "PARAMETERFILE";
    public static final String UPDATE_PLUGIN_ARGUMENT_DESCRIPTION = "UPDATE_PLUGIN_ARGUMENT_DESCRIPTION";
    public static final String TIMING_OPTION = "TIMING_OPTION";
    public static final String COMMAND = "COMMAND";
    public static final String HTTP_WALLET_BASIC_PASSWORD_CONFIRM = "HTTP_WALLET_BASIC_PASSWORD_CONFIRM";
    public static final String UNKNOWN_OPTION = "UNKNOWN_OPTION";
    public static final String OPTIONS = "OPTIONS";
    public static final String HTTP_WALLET = "HTTP_WALLET";
    public static final String HTTP_WALLET_ENTER_OAUTH_PASSWORD = "HTTP_WALLET_ENTER_OAUTH_PASSWORD";
    public static final String HELP = "HELP";
    public static final String SILENT_OPTION = "SILENT_OPTION";
    public static final String SETUP_DESCRIPTION = "SETUP_DESCRIPTION";
    public static final String MIGRATE_DESCRIPTION = "MIGRATE_DESCRIPTION";
    public static final String MIGRATE_V2_DESCRIPTION = "MIGRATE_V2_DESCRIPTION";
    public static final String CONFIGURED = "CONFIGURED";
    public static final String MIGRATED = "MIGRATED";

    
    /**
     * This is the base name that ResourceBundle resolves into locale-specific variants, falling
     * back to the base resource when no variant for the locale exists.
     */
    private static final String BUNDLE_NAME = "oracle.dbtools.cmdline.CommandMessages";
    /**
     * The instance is created during class initialization, so the bundle loads the first time the
     * class is used. If no resource with the base name can be found, getBundle throws, and class
     * initialization fails with it.
     */
    private static final CommandMessages INSTANCE = new CommandMessages();
    private final ResourceBundle m_bundle;
    private CommandMessages() {
        // The bundle is found through this class's own loader so that it is looked up beside the
        // class. The locale is fixed at load time, so a later change to the default locale does
        // not affect this bundle.
        m_bundle = ResourceBundle.getBundle(BUNDLE_NAME, Locale.getDefault(), CommandMessages.class.getClassLoader());
    }

    /**
     * Translatable from this class.
     * 
     * @param messageId
     * @return translatable message
     */
    public static TranslatableMessage from( final String messageId ) {
        // Delegates with an empty argument array, so the message carries no values for
        // placeholders.
        return from( messageId, new Object[0] );
    }

    /**
     * Translatable from this class with arguments.
     * 
     * @param messageId
     * @param arguments
     *            to format message
     * @return translatable message
     */
    public static TranslatableMessage from( final String messageId, final Object... arguments ) {
        // The bundle is not read here, so an unknown messageId is not detected when the message is
        // created. The key, an empty string and the arguments are passed through unchanged.
        return new TranslatableMessage( CommandMessages.class, messageId, "", arguments );
    }

    /**
     * Returns the raw bundle text without applying MessageFormat, so any placeholders and quotes
     * in it are left as written.
     */
    protected String getStringImpl( final String key ) {
        try {
            return m_bundle.getString( key );
        } catch ( MissingResourceException e ) {
            // Adding the char to the String produces String concatenation, so a missing key "FOO"
            // returns "!FOO!".
            return '!' + key + '!';
        }
    }

    public static String getString( final String key ) {
        return INSTANCE.getStringImpl( key );
    }

    /**
     * Alias for getString, with the same fallback for missing keys.
     */
    public static String get( final String key ) {
        return getString( key );
    }

    protected String formatImpl( final String key, final Object... arguments ) {
        try {
            // MessageFormat replaces {0}, {1} and so on with the arguments in order. A single
            // quote in the bundle text starts a quoted section, so a literal apostrophe must be
            // doubled there. A malformed pattern throws IllegalArgumentException, which is not
            // caught here.
            return MessageFormat.format( m_bundle.getString( key ), arguments );

        } catch ( MissingResourceException e ) {
            // Only a missing key is turned into the marked form, and the arguments are dropped in
            // that case.
            return '!' + key + '!';
        }
    }

    public static String format( final String key, final Object... arguments ) {
        return INSTANCE.formatImpl( key, arguments );
    }

    /**
     * Returns the numeric value of the message in integer or as letter if it is a character
     * @param key message key
     * @return the number, or the character code of a single letter
     */
    public final Integer getIntegerImpl( final String key ) {
        // The text goes through the same lookup, so a missing key gives "!KEY!". Integer.valueOf
        // then rejects that with NumberFormatException, and it rejects an empty value the same
        // way.
        final String s = getStringImpl( key );
        // A single letter yields its character code, so "Y" gives 89. Any other text is parsed as
        // a decimal, so "12" gives 12 and "7" gives 7, because a digit is not a letter.
        if ( s.length() == 1 && Character.isLetter( s.charAt( 0 ) ) ) {
            return new Integer( s.charAt( 0 ) );
        } else {
            return Integer.valueOf( s );
        }
    }

    public static Integer getInteger( final String key ) {
        return INSTANCE.getIntegerImpl( key );
    }

    /**
     * Performs a separate lookup on every call instead of using the shared instance. A null locale
     * falls back to the current default locale.
     */
    public static ResourceBundle getBundle(final Locale locale) {
    	return ResourceBundle.getBundle(BUNDLE_NAME, (locale != null ? locale : Locale.getDefault()), CommandMessages.class.getClassLoader());
    }

    public static ResourceBundle getBundle() {
    	// Returns the bundle chosen at class initialization, for the locale that was the default
    	// then.
    	return INSTANCE.m_bundle;
    }
}
