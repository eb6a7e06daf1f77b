// Stand-in for Oracle's JDBC driver interface oracle.jdbc.proxy._Proxy_ (a driver object that wraps another).
package oracle.jdbc.proxy;

public interface _Proxy_ {
    Object _getDelegate_();
}
