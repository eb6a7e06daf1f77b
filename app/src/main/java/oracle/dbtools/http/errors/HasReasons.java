/*
 * Lets an error give the reasons that explain its failure.
 */
package oracle.dbtools.http.errors;

public interface HasReasons
{
   Iterable<Reason> reasons();
}
