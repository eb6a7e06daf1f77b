package oracle.dbtools.jdbc.pools.local;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The host names a pool folder serves, one a line in its file "hostnames"; # starts a comment.
 * Requests to those hosts go to that pool.
 */
public final class Hostnames {
	private final Set<String> hosts;

	private Hostnames(Set<String> hosts) {
		this.hosts = hosts;
	}

	public Iterable<String> hosts() {
		return hosts;
	}

	static boolean hasHostnames(Path poolFolder) {
		return Files.isRegularFile(poolFolder.resolve(FILE));
	}

	static Hostnames read(Path poolFolder) throws IOException {
		Set<String> hosts = new LinkedHashSet<>();
		for (String line : Files.readAllLines(poolFolder.resolve(FILE))) {
			String host = line.replaceAll("#.*", "").trim();
			if (!host.isEmpty()) {
				hosts.add(host);
			}
		}
		return new Hostnames(hosts);
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof Hostnames && ((Hostnames) obj).hosts.equals(hosts);
	}

	@Override
	public int hashCode() {
		return hosts.hashCode();
	}

	@Override
	public String toString() {
		return hosts.toString();
	}

	private static final String FILE = "hostnames";
}
