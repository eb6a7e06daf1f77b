/*
 * Marks a request that can give its parsed form body.
 */
package oracle.dbtools.http.servlet;

public interface HasFormBody {
	FormBody formBody();
}
