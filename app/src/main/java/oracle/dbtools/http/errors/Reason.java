/*
 * Pairs a target string with a Translatable message and can build such pairs from any Throwable.
 * ServletResponseException uses the target as the error parameter of the Error-Reason header.
 * ErrorPageRenderer uses both the target and the localized message as escaped fields in
 * reason.html.
 */
package oracle.dbtools.http.errors;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import oracle.dbtools.common.TranslatableException;
import oracle.dbtools.common.Translatables;
import oracle.dbtools.common.util.Iterables;
import oracle.dbtools.plugin.api.i18n.Translatable;

public class Reason implements Translatable
{
   private Reason( String target, Translatable reason )
   {
      this.target = target;
      this.reason = reason;
   }

   public Translatable reason()
   {
      return reason;
   }

   public String target()
   {
      return target;
   }

   @Override
   public String toString()
   {
      return reason.toString();
   }

   @Override
   public String toString( Iterable<Locale> localePreference )
   {
      return reason.toString( localePreference );
   }

   public static Reason reason( String target, Translatable reason )
   {
      return new Reason( target, reason );
   }

   /**
    * Uses the exception's own reasons when it has any, ignoring target. Otherwise it makes one
    * reason from the translatable message, or else from getMessage. A plain exception with a null
    * message yields an empty list.
    */
   public static Iterable<Reason> reasons( String target, Throwable t )
   {
      List<Reason> reasons = new ArrayList<>();
      if ( t instanceof HasReasons )
         Iterables.add( reasons, ( (HasReasons) t ).reasons() );
      else if ( t instanceof TranslatableException )
      {
         Translatable msg = ( (TranslatableException) t ).getTranslatableMessage();
         reasons.add( reason( target, msg ) );
      }
      else
      {
         String msg = t.getMessage();
         if ( msg != null )
            reasons.add( reason( target, Translatables.notTranslatable( msg ) ) );
      }
      return reasons;
   }

   /**
    * Prints each reason's Translatable through print(Object) inside an HTML list item. Targets are
    * not written, and no reasons give just the empty list tags.
    */
   public static void render( PrintWriter writer, Iterable<Reason> reasons )
   {
      writer.print( "<ul>" );
      for ( Reason reason : reasons )
      {
         writer.print( "<li>" );
         writer.print( reason.reason() );
         writer.print( "</li>" );
      }
      writer.print( "</ul>" );
   }

   private final Translatable reason;
   private final String target;
}
