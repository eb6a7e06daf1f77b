package oracle.dbtools.jdbc.pools.local;

import java.nio.file.Path;

import oracle.dbtools.jdbc.pools.JDBCPoolFilter;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * The resource modules that pool folders define. No pool folder defines any yet, so no pool's
 * requests are limited.
 */
@Provides
public class LocalResourceModules {
	JDBCPoolFilter filter(Path poolFolder) {
		return JDBCPoolFilter.NONE;
	}
}
