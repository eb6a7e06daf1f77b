// Stand-in for Oracle Net's exception oracle.net.jdbc.nl.NLException.
package oracle.net.jdbc.nl;

public class NLException extends Exception {
    private static final long serialVersionUID = 1L;

    public NLException(String message) {
        super(message);
    }
}
