package oracle.dbtools.common.config.db;

import oracle.dbtools.common.functions.MaybeValid;

/**
 * Tells whether the pool of an identifier can serve.
 */
public interface DataSourceValidity {
    MaybeValid<DataSourceIdentifier> validity(DataSourceIdentifier id);
}
