package oracle.dbtools.jdbc.pools.local;

import java.nio.file.Path;

import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.url.mapping.RequestMapper;
import oracle.dbtools.url.mapping.RequestMappers;

/**
 * Maps a pool folder without host names to the requests whose path starts with its name, for
 * example /ctx/sales/... to databases/sales.
 */
class LocalPoolRequestMappers {
	private final Log log;
	private final RequestMappers mappers;

	LocalPoolRequestMappers(Log log, RequestMappers mappers) {
		this.log = log;
		this.mappers = mappers;
	}

	RequestMapper mapper(Path poolFolder) {
		RequestMapper mapper = mappers.pattern(poolFolder.getFileName().toString());
		log.finest("Pool folder " + poolFolder + " serves " + mapper);
		return mapper;
	}
}
