package oracle.dbtools.conf.remote;

import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import javax.inject.Inject;
import javax.inject.Named;

import oracle.dbtools.plugin.api.di.annotations.Optional;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.web.client.WebRequest;

/**
 * The configuration service that a remote configuration (config.url an http(s) URL) is fetched
 * from. Besides global/settings.xml it serves the pool settings of each host at hosts/{host}.
 */
@Provides
public class RemoteConfiguration {
    private final URI uri;

    @Inject
    public RemoteConfiguration(@Optional @Named("conf-uri") URI uri) {
        this.uri = uri;
    }

    /**
     * The request for the pool settings of the host; null when the configuration is not remote.
     */
    public WebRequest mapHost(String host) {
        return uri == null ? null : WebRequest.get(uri.resolve("hosts/" + URLEncoder.encode(host, StandardCharsets.UTF_8)));
    }
}
