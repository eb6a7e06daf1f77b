package oracle.dbtools.http.errors;

/**
 * Whether error pages show the request's log and the stack trace.
 */
public enum TracingStatus
{
   ENABLED, DISABLED
}
