/*
 * Resolves message keys for the standalone module against a resource bundle of the same name. The
 * bundle is loaded once, for the default locale, by a private singleton, and the static methods
 * delegate to it. Lookups return the raw text, the text filled in by MessageFormat, or an Integer
 * parsed from the text. A missing key yields the key wrapped in exclamation marks instead of an
 * exception. The from methods build TranslatableMessage objects that name this class and a key,
 * and the string constants list the keys.
 */
package oracle.dbtools.standalone;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import oracle.dbtools.common.TranslatableMessage;

public class StandaloneMessages
{
  // The name of the ResourceBundle file underlying this accessor class.
  private static final String            BUNDLE_NAME = "oracle.dbtools.standalone.StandaloneMessages";       //$NON-NLS-1$

  /**
   * Created during class initialization. BUNDLE_NAME is a compile-time constant, so it is already
   * set when this constructor loads the bundle. If the bundle cannot be found,
   * ResourceBundle.getBundle throws MissingResourceException and class initialization fails.
   */
  private static final StandaloneMessages INSTANCE   = new StandaloneMessages();

  // The underlying ResourceBundle instance.
  private final ResourceBundle           m_bundle    = ResourceBundle.getBundle( BUNDLE_NAME,
                                                                                 Locale.getDefault(),
                                                                                 StandaloneMessages.class
                                                                                                        .getClassLoader() );

  private StandaloneMessages()
  {
    super();
  }

  /**
   * Same as the two-argument form, called with an empty argument array.
   */
  public static TranslatableMessage from(final String messageId)
  {
    return from( messageId, new Object[0] );
  }
  
  public static TranslatableMessage from(final String messageId, final Object... arguments)
  {
    // Passes this class, the key, an empty string and the arguments through unchanged; no bundle
    // lookup happens at this point.
    return new TranslatableMessage( StandaloneMessages.class, messageId, "", arguments );
  }

  protected String getStringImpl( final String key )
  {
    try
    {
      return m_bundle.getString( key );
    }
    catch( final MissingResourceException e )
    {
      // A missing key shows up in the output instead of failing: key FOO gives !FOO!.
      return '!' + key + '!';
    }
  }

  public static String getString( final String key )
  {
    return INSTANCE.getStringImpl( key );
  }

  public static String get( final String key )
  {
    return getString( key );
  }

  protected String formatImpl( final String key, final Object... arguments)
  {
    try
    {
      // The bundle text is a MessageFormat pattern, so {0} takes the first argument and single
      // quotes act as escapes. The pattern "Port {0} in use" with argument 8080 gives "Port 8,080
      // in use" in an English locale, because numbers get grouping. Only a missing key is caught;
      // a malformed pattern's IllegalArgumentException propagates.
      return MessageFormat.format( m_bundle.getString( key ), arguments );
    }
    catch( final MissingResourceException e )
    {
      return '!' + key + '!';
    }
  }

  public static String format( final String key, final Object... arguments)
  {
    return INSTANCE.formatImpl( key, arguments );
  }

  final public Integer getIntegerImpl( final String key )
  {
    // A missing key comes back as !key!, which Integer.valueOf cannot parse, so that case ends in
    // NumberFormatException.
    final String s = getStringImpl( key );
    // A single letter is read as a character code, not a number: the text "A" gives 65. Any other
    // text, including a single digit, goes through Integer.valueOf, so "7" gives 7.
    if( s.length() == 1 && Character.isLetter( s.charAt( 0 ) ) )
    {
      return new Integer( s.charAt( 0 ) );
    }
    return Integer.valueOf( s );
  }

  public static Integer getInteger( final String key )
  {
    return INSTANCE.getIntegerImpl( key );
  }

  public static ResourceBundle getBundle(final Locale locale)
  {
    // Loads a lookup for the given locale, falling back to the default locale on null, with the
    // same class loader the singleton uses.
    return ResourceBundle.getBundle( BUNDLE_NAME,
            locale==null ? Locale.getDefault() : locale,
            StandaloneMessages.class.getClassLoader() );
  }
  
    public static ResourceBundle getBundle()
    {
        // Returns the singleton's bundle fixed at class load, not one for the current default
        // locale.
        return INSTANCE.m_bundle;
    }
    /**
     * Bundle keys; each constant's value equals its own name.
     */
    public final static String ERR_INVALID_VALUE = "ERR_INVALID_VALUE";
  public final static String NEEDCONSOLE = "NEEDCONSOLE";
  public final static String APEX_IMAGES = "APEX_IMAGES";
  public final static String PASSWORDDONOTMATCH = "PASSWORDDONOTMATCH";
  public final static String PASSWORDCONFIRM = "PASSWORDCONFIRM";
  public final static String ERR_HOST_UNKNOWN = "ERR_HOST_UNKNOWN";
  public final static String ACCESS_LOG = "ACCESS_LOG";
  public final static String PROMPT_SSL_CERT = "PROMPT_SSL_CERT";
  public final static String ERR_REQUIRED_VALUE = "ERR_REQUIRED_VALUE";
  public final static String ERR_READING_CERTIFICATE = "ERR_READING_CERTIFICATE";
  public final static String ERR_HOST_PORT_IN_USE = "ERR_HOST_PORT_IN_USE";
  public final static String PROMPT_APEX_IMAGES = "PROMPT_APEX_IMAGES";
  public final static String ERR_READING_PRIVATE_KEY = "ERR_READING_PRIVATE_KEY";
  public final static String IMAGES_CONTEXT_PATH = "IMAGES_CONTEXT_PATH";
  public final static String PASSWORDMAKEUP = "PASSWORDMAKEUP";
  public final static String PROMPT_DOC_ROOT = "PROMPT_DOC_ROOT";
  public final static String HTTPS_PORT = "HTTPS_PORT";
  public final static String ERR_PORT_IN_USE = "ERR_PORT_IN_USE";
  public final static String ERR_GENERATING_SELF_SIGNED_CERTIFICATE = "ERR_GENERATING_SELF_SIGNED_CERTIFICATE";
  public final static String ERR_COULD_NOT_START = "ERR_COULD_NOT_START";
  public final static String SSL_CERT_PATH = "SSL_CERT_PATH";
  public final static String STANDALONE = "STANDALONE";
  public final static String PROMPT_SCHEME_TYPE = "PROMPT_SCHEME_TYPE";
  public final static String SSL_HOSTNAME = "SSL_HOSTNAME";
  public final static String ERR_CREATING_INMEM_JKS = "ERR_CREATING_INMEM_JKS";
  public final static String PROMPT_HTTPS_PORT = "PROMPT_HTTPS_PORT";
  public final static String ERR_BAD_JETTY_CONFIG = "ERR_BAD_JETTY_CONFIG";
  public final static String ERR_ENCRYPTED_KEY = "ERR_ENCRYPTED_KEY";
  public final static String ERR_INVALID_KEY = "ERR_INVALID_KEY";
  public final static String CONTEXT_PATH = "CONTEXT_PATH";
  public final static String PARAMETERFILE = "PARAMETERFILE";
  public final static String HTTP_PORT = "HTTP_PORT";
  public final static String ROLES = "ROLES";
  public final static String PROMPT_SSL_HOST = "PROMPT_SSL_HOST";
  public final static String MODIFYUSER = "MODIFYUSER";
  public final static String CREATEDUSER = "CREATEDUSER";
  public final static String ERR_MULTI_PORTS = "ERR_MULTI_PORTS";
  public final static String USER = "USER";
  public final static String PROMPT_SSL_CERT_TYPE = "PROMPT_SSL_CERT_TYPE";
  public final static String PROMPT_HTTP_PORT = "PROMPT_HTTP_PORT";
  public final static String SSL_CERT_KEY_PATH = "SSL_CERT_KEY_PATH";
  public final static String DOC_ROOT = "DOC_ROOT";
  public final static String PROMPT_SSL_CERT_KEY = "PROMPT_SSL_CERT_KEY";
  public final static String BIND_HOSTS = "BIND_HOSTS";
  public final static String ENTERPASSWORD = "ENTERPASSWORD";
  public final static String ENTERUSERNAME = "ENTERUSERNAME";
  public final static String PARAMETERFILE_2 = "PARAMETERFILE_2";
}
