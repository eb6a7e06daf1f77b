/*
 * Looks up user-facing message text for the database API in the resource bundle named BUNDLE_NAME.
 * The bundle is loaded once, for the default locale, when the INSTANCE singleton is created at
 * class initialization, and every static lookup goes through that instance. A missing key gives
 * back the key between '!' marks rather than throwing. The public constants are message keys, each
 * spelled the same as its own name. from() does not read the bundle; it wraps a key and its
 * arguments in a TranslatableMessage tied to this class.
 */
package oracle.dbtools.dbapi;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import oracle.dbtools.common.TranslatableMessage;

public class DBAPIMessages {
	private final static String BUNDLE_NAME = "oracle.dbtools.dbapi.DBAPIMessages";
	private final static DBAPIMessages INSTANCE = new DBAPIMessages();
	private final ResourceBundle m_bundle;
	
	/**
	 * Uses this class's own loader to find the bundle; if no bundle is found,
	 * ResourceBundle.getBundle throws MissingResourceException and class initialization fails.
	 */
	private DBAPIMessages() {
		m_bundle = ResourceBundle.getBundle(BUNDLE_NAME, 
			Locale.getDefault(), DBAPIMessages.class.getClassLoader());
	}
	
	public static final String StateRequired = "StateRequired";
	public static final String NoOracleHomesFound = "NoOracleHomesFound";
	public static final String NoDatabaseFound = "NoDatabaseFound";
	public static final String FileNameConversionsInvalid = "FileNameConversionsInvalid";
	public static final String DBCAGlobalDatabaseNameRequired = "DBCAGlobalDatabaseNameRequired";
	public static final String StorageRequired = "StorageRequired";
	public static final String OptionRequired = "OptionRequired";
	public static final String DataPumpThreadsParameterInvalid = "DataPumpThreadsParameterInvalid";
	public static final String JobNotFound = "JobNotFound";
	public static final String OperationParameterRequired = "OperationParameterRequired";
	public static final String InvalidParameter = "InvalidParameter";
	public static final String DBCAInvalidCreateContainerDBParamaters = "DBCAInvalidCreateContainerDBParamaters";
	public static final String DBCAlreadyRunning = "DBCAlreadyRunning";
	public static final String MethodRequired = "MethodRequired";
	public static final String DBCASystemPasswordRequired = "DBCASystemPasswordRequired";
	public static final String DataPumpJobInvalidDefinition = "DataPumpJobInvalidDefinition";
	public static final String InvalidParameterAlreadyExists = "InvalidParameterAlreadyExists";
	public static final String DBCATemplateNameRequired = "DBCATemplateNameRequired";
	public static final String CopyActionRequired = "CopyActionRequired";
	public static final String FileNameConversionsRequired = "FileNameConversionsRequired";
	public static final String MethodInvalid = "MethodInvalid";
	public static final String DBCAContainerConfigurationRequest = "DBCAContainerConfigurationRequest";
	public static final String OperatingSystemNotSupported = "OperatingSystemNotSupported";
	public static final String SchemaNameRequired = "SchemaNameRequired";
	public static final String SourceFileNameConversionsRequired = "SourceFileNameConversionsRequired";
	public static final String DataPumpJobModeParameterInvalid = "DataPumpJobModeParameterInvalid";
	public static final String MISSING_REQUIRED_PARAMETER = "MISSING_REQUIRED_PARAMETER";
	public static final String DBCAOperationParameterInvalid = "DBCAOperationParameterInvalid";
	public static final String DataPumpFileNameParameterRequired = "DataPumpFileNameParameterRequired";
	public static final String NoDBCAExecutable = "NoDBCAExecutable";
	public static final String XMLFilenameRequired = "XMLFilenameRequired";
	public static final String DataPumpDirectoryParameterInvalid = "DataPumpDirectoryParameterInvalid";
	public static final String AdminPasswordRequired = "AdminPasswordRequired";
	public static final String DBCASysDBAPasswordRequired = "DBCASysDBAPasswordRequired";
	public static final String PDBNameRequired = "PDBNameRequired";
	public static final String InvalidFormatException = "InvalidFormatException";
	public static final String INVALID_HEADER = "INVALID_HEADER";
	public static final String DBCASysDBAUserNameRequired = "DBCASysDBAUserNameRequired";
	public static final String InvalidStorage_TotalAndTempSizeRequired = "InvalidStorage_TotalAndTempSizeRequired";
	public static final String EmptyPayload = "EmptyPayload";
	public static final String ERROR_PROCESSING_REQUEST = "ERROR_PROCESSING_REQUEST";
	public static final String DataPumpFilterParameterInvalid = "DataPumpFilterParameterInvalid";
	public static final String MISSING_REQUIRED_HEADER = "MISSING_REQUIRED_HEADER";
	public static final String DBCATemplatesDirectoryMissing = "DBCATemplatesDirectoryMissing";
	public static final String ClonePDBNameRequired = "ClonePDBNameRequired";
	public static final String OperationParameterInvalid = "OperationParameterInvalid";
	public static final String AdminUsernameRequired = "AdminUsernameRequired";	
	
	/**
	 * Gives an empty argument array, so a call with a key alone builds the same message as the
	 * varargs overload with no arguments.
	 */
	public static TranslatableMessage from(String messageId) {
    return from(messageId, new Object[0]);
  }

  public static TranslatableMessage from(String messageId, Object... arguments) {
    return new TranslatableMessage(DBAPIMessages.class, messageId, "", arguments);
  }
  
	protected String getStringImpl(String key) {
		try {
			return m_bundle.getString(key);
		} catch (MissingResourceException e) {
			// A missing key such as "Foo" comes back as "!Foo!".
			return '!' + key + '!';
		}
	}
	
	public static String getString(String key) {
		return INSTANCE.getStringImpl(key);
	}
	
	public static String get(String key) {
		return getString(key);
	}
	
	/**
	 * The bundle text is used as a MessageFormat pattern, so "{0}" is replaced by args[0] and
	 * single quotes act as quoting, unlike getString, which returns the text unchanged. A missing
	 * key returns the '!' marker and ignores args.
	 */
	protected String formatImpl(String key, Object... args) {
		try {
			return MessageFormat.format(m_bundle.getString(key), args);
		} catch (MissingResourceException e) {
			return '!' + key + '!';
		}
	}
	
	public static String format(String key, Object... args) {
		return INSTANCE.formatImpl(key, args);
	}

	/**
	 * A value that is a single letter gives that character's code, so "A" gives 65. Any other
	 * value is parsed as a decimal integer, and Integer.valueOf throws NumberFormatException for
	 * text that is not a number, including the "!key!" marker for a missing key.
	 */
	public final Integer getIntegerImpl(String key) {
		String s = getStringImpl(key);
		if(s.length() == 1 && Character.isLetter(s.charAt(0)))
			return new Integer(s.charAt(0));
		return Integer.valueOf(s);
	}
	
	public static Integer getInteger(String key) {
		return INSTANCE.getIntegerImpl(key);
	}
	
	/**
	 * Loads a bundle for the given locale on each call, with null meaning the default locale; the
	 * no-argument overload instead returns the bundle cached at startup.
	 */
	public static ResourceBundle getBundle(Locale locale) {
		  return ResourceBundle.getBundle(BUNDLE_NAME, locale == null ? Locale.getDefault() : locale, DBAPIMessages.class.getClassLoader());
	  }
	
	public static ResourceBundle getBundle() {
	    return INSTANCE.m_bundle;
	  }
}
