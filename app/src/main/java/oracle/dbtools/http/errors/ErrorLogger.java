package oracle.dbtools.http.errors;

import java.util.logging.Level;

import oracle.dbtools.common.errors.LogLevelTrait;
import oracle.dbtools.common.logging.LogPipe;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * Logs a failed request at the level its error asks for; errors that name none are SEVERE and
 * logged with their stack trace.
 */
public class ErrorLogger
{
   public ErrorLogger( LogPipe log )
   {
      this.log = log;
   }

   public Log log()
   {
      return log;
   }

   public void log( RequestTracingContext tracingContext, Throwable t )
   {
      Level level = t instanceof LogLevelTrait ? ( (LogLevelTrait) t ).logLevel() : Level.SEVERE;
      String message = tracingContext + ": " + t;
      int value = level.intValue();
      if ( value >= Level.SEVERE.intValue() )
      {
         log.severe( message );
         log.severe( t );
      }
      else if ( value >= Level.WARNING.intValue() )
         log.warning( message );
      else if ( value >= Level.INFO.intValue() )
         log.info( message );
      else if ( value >= Level.FINE.intValue() )
         log.fine( message );
      else
         log.finer( message );
   }

   private final LogPipe log;
}
