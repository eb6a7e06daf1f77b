package oracle.dbtools.common.util;

public interface HasSize {
    int size();
}
