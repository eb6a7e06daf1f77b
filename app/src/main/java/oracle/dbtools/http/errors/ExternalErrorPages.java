package oracle.dbtools.http.errors;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import oracle.dbtools.common.locale.LocalePreference;
import oracle.dbtools.common.util.Template;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * Error pages from a folder, named after their status: {@code 404.html}.
 */
class ExternalErrorPages
{
   ExternalErrorPages( Log log, File folder )
   {
      this.log = log;
      this.folder = folder;
   }

   /**
    * The folder's page for the status, or null when there is none or it cannot be read.
    */
   Template template( int status, LocalePreference localePreference )
   {
      if ( folder == null )
         return null;
      File page = new File( folder, status + ".html" );
      try
      {
         return page.isFile() ? new Template( Files.readString( page.toPath() ) ) : null;
      }
      catch ( IOException e )
      {
         log.severe( "Could not read error page: " + page );
         log.severe( e );
         return null;
      }
   }

   private final Log log;
   private final File folder;
}
