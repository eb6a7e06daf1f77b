package oracle.dbtools.common.logging;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.dbtools.common.timing.TimingLevel;

public enum LogNamespace
{
  PRODUCT("oracle.dbtools", Level.INFO),
  TIMING("oracle.dbtools.timing", Level.FINE);
  
  private LogNamespace(String namespace, Level defaultLevel)
  {
    this.namespace = namespace;
    
    // The JDK logging configuration is read once, when the enum is initialized. Later level
    // changes on the logger are not seen here.
    Level configuredLevel = Logger.getLogger(namespace).getLevel();
    
    this.level = configuredLevel == null ? defaultLevel : configuredLevel;
  }

  public Logger logger()
  {
    return Logger.getLogger(namespace);
  }
  
  /**
   * Determine the Level supplied by the runtime system
   * <p>
   * The namespace level can be configured using the namespace as a prefix.
   * E.g., oracle.dbtools.level=FINEST will configure the product
   * logging from this namespace to log all logging events.
   * 
   * @param system Supplies the set of system properties
   * @returns The currently configured Level for this namespace
   */
  public Level level(Properties system)
  {
    // A system property named after the namespace overrides the level, e.g.
    // "oracle.dbtools.timing.level=FINEST". A value that Level.parse rejects falls back to the
    // stored level.
    Level level = this.level;
    StringBuilder levelName = new StringBuilder(this.namespace.length() + LEVEL_SUFFIX.length());
    
    levelName.append(this.namespace);
    levelName.append(LEVEL_SUFFIX);
    
    String override = system.getProperty(levelName.toString());
    
    if (override == null)
      return level;
    
    try {
      return Level.parse(override);
    }
    catch (IllegalArgumentException e) {
      // Ignored, return the default value
    }
    
    return level;
  }

  public String namespace()
  {
    return namespace;
  }
  
  static LogNamespace valueOf(Level level)
  {
    // Any level that TimingLevel recognizes is routed to TIMING; every other level goes to
    // PRODUCT.
    return TimingLevel.isTimingLevel(level) ? TIMING : PRODUCT;
  }
  
  private final Level level;
  private final String namespace;
  
  private static final String LEVEL_SUFFIX = ".level";
}
