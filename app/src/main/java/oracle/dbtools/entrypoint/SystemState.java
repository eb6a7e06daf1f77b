/*
 * Holds one snapshot of process-level state: environment, properties, standard streams, console,
 * clock, secrets, arguments and file system. JVM_STATE captures the real JVM values once, and
 * modify or builder derive variants from it, as the using methods do for redirected streams. The
 * constructor wraps the input once in a BufferedReader and the outputs in PrintWriters, and the
 * accessors return those wrappers. Builder defaults are empty arguments, a UTC clock, an empty
 * environment, empty input, output to a null stream, a null file system and the default console
 * and secrets.
 */
package oracle.dbtools.entrypoint;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringReader;
import java.net.URI;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.time.Clock;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import oracle.dbtools.common.logging.SystemStreams;
import oracle.dbtools.common.secrets.Secrets;
import oracle.dbtools.common.util.Console;
import oracle.dbtools.common.util.IOStreamsProvider;
import oracle.dbtools.common.util.ReadableReader;
import oracle.dbtools.common.util.SortedProperties;

/**
 * Set of system level state: environment, properties, standard streams, console, clock, secrets,
 * arguments and file system.
 */
public class SystemState {

    private final String[] args;
	private final Clock clock;
    private final Console console;
    private final Map<String, String> environment;
	private final Appendable err;
	/**
	 * Derived from the raw fields in the constructor and marked transient.
	 */
	private final transient PrintWriter errWriter;
	private final FileSystem fileSystem;
	private final Readable in;
	private final transient BufferedReader inReader;
	private final Appendable out;
	private final transient PrintWriter outWriter;
	private final Properties properties;
	private final Secrets secrets;

    private SystemState(Map<String, String> environment, Properties properties, Readable in, Appendable err,
            Appendable out, Console console,Clock clock,Secrets secrets, String[] args, FileSystem fileSystem) {
		this.environment = environment;
		this.properties = properties;
		this.in = in;
		this.err = err;
		this.out = out;
        this.console = console;
		this.clock = clock;
		this.secrets = secrets;
        this.args = args;
        this.fileSystem = fileSystem;
		// A null input leaves in() returning null, while out and err always go through
		// SystemStreams, which also lets isSystem recognise the JVM streams.
		inReader = in == null ? null : new BufferedReader(ReadableReader.asReader(in));
		outWriter = SystemStreams.out(out);
		errWriter = SystemStreams.err(err);
	}

    /**
     * Returns the stored array itself, not a copy.
     */
    public String[] args() {
        return args;
    }

    public Clock clock(){
        return clock;
    }


    public Console console(){
        return console;
    }

	public PrintWriter err() {
		return errWriter;
	}

    public FileSystem fileSystem() {
        return fileSystem;
    }


    public Map<String,String> getenv() {
        return environment;
    }

    public Path getPath(String first, String... more) {
        return fileSystem.getPath(first, more);
    }

    /**
     * Resolves the URI through this file system's provider, so the URI must suit that provider.
     */
    public Path getPath(URI uri) {
        return fileSystem.provider().getPath(uri);
    }

	public Properties getProperties() {
        return properties;
    }

	/**
	 * Reads from this state's own properties, not from System.getProperty.
	 */
	public String getProperty(String name){
        return getProperties().getProperty(name);
    }

	public BufferedReader in() {
		return inReader;
	}

	/**
	 * Carries over every field except secrets, which falls back to the Builder default
	 * Secrets.getInstance().
	 */
	public Builder modify(){
        return builder(args).clock(clock)
                            .console(console)
                            .environment(environment)
				.in(in)
				.err(err)
                            .fileSystem(fileSystem)
				.out(out)
                            .properties(properties);
	}

	public PrintWriter out() {
		return outWriter;
	}

	public Secrets secrets(){
		return secrets;
	}

	public static boolean isSystem(PrintWriter stream) {
		return SystemStreams.isSystem(stream);
	}

	public static Builder builder(final String... args) {
		return new Builder().args(args);
	}

    public static SystemState getInstance() {
        return JVM_STATE;
    }

	/**
	 * Starts from the JVM state, so environment, properties, file system and input stay the JVM's
	 * while the outputs and arguments are replaced.
	 */
	public static SystemState using(Appendable out, Appendable err, final String... args) {
		return getInstance().modify().out(out).err(err).args(args).build();
	}

	public static SystemState using(Readable in, Appendable out, Appendable err, final String... args) {
		return getInstance().modify().in(in).out(out).err(err).args(args).build();
	}


    /**
     * The environment, properties, file system and standard streams come from the JVM.
     */
    private static final SystemState JVM_STATE = builder().environment(System.getenv())
            .properties(System.getProperties()).fileSystem(FileSystems.getDefault())
            .in(new InputStreamReader(System.in)).err(System.err).out(System.out).build();

	public static class Builder {

        public Builder args(String... args) {
            this.args = args;
            return this;
        }

		public SystemState build() {
            return new SystemState(environment, properties, in, err, out, console, clock, secrets, args, fileSystem);
		}

		public Builder clock(Clock clock) {
			this.clock =clock;
			return this;
        }

        public Builder console(Console console) {
            this.console = console;
            return this;
        }

        /**
         * Builds the console from the in and out set so far, so call it after in and out, or it
         * uses the earlier values.
         */
        public Builder redirectConsole() {
            final Console console = Console.using(in, out);
            return console(console);
        }

        /**
         * The map is copied into a LinkedHashMap, so later changes to the caller's map do not
         * reach the built state.
         */
        public Builder environment(Map<String, String> environment) {
            this.environment = new LinkedHashMap<String, String>(environment);
			return this;
		}

		public Builder err(Appendable err) {
			this.err = err;
			return this;
        }

        public Builder fileSystem(FileSystem fileSystem) {
            this.fileSystem = fileSystem;
            return this;
        }

        public Builder in(Readable in) {
			this.in = in;
			return this;
		}

		public Builder out(Appendable out) {
			this.out = out;
			return this;
		}

		public Builder properties(Properties properties) {
            this.properties = new SortedProperties(properties);
			return this;
		}

		public Builder secrets(Secrets secrets){
			this.secrets = secrets;
			return this;
		}

		

		private Builder() {
		}

        /**
         * fileSystem stays null unless set, so getPath fails on a state built without one;
         * JVM_STATE sets the default file system.
         */
        private String[] args = new String[0];
        private Clock clock = Clock.systemUTC();
        private FileSystem fileSystem = null;
        private Console console = Console.instance();
        private Map<String, String> environment = new LinkedHashMap<String, String>();
        private Readable in = new StringReader("");
        private Appendable err = new OutputStreamWriter(IOStreamsProvider.getInstance().nullStream());
        private Appendable out = new OutputStreamWriter(IOStreamsProvider.getInstance().nullStream());
		private SortedProperties properties = new SortedProperties();
		private Secrets secrets = Secrets.getInstance();
	}
}
