/*
 * Runs the command line in stages. Global options come off the front of the argument queue, and
 * the application scope is built from them. The commands are gathered from the scope's
 * CommandProvider classes, the next token names one, and its remaining tokens become option and
 * argument values by name. The command is then created through the services and executed under a
 * timer.
 */
package oracle.dbtools.cmdline;

import java.io.PrintStream;
import java.lang.reflect.Field;
import java.net.URISyntaxException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Clock;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;

import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.common.app.ApplicationContext;
import oracle.dbtools.common.di.FallbackLog;
import oracle.dbtools.common.di.Services;
import oracle.dbtools.common.logging.AppendableLogSink;
import oracle.dbtools.common.logging.LogMessage;
import oracle.dbtools.common.logging.LogNamespace;
import oracle.dbtools.common.logging.LogSink;
import oracle.dbtools.common.timing.Clocks;
import oracle.dbtools.common.timing.ExecutionTimers;
import oracle.dbtools.common.timing.ExecutionTiming;
import oracle.dbtools.common.timing.TimingPoint;
import oracle.dbtools.common.util.Console;
import oracle.dbtools.conf.ConfigurationContext;
import oracle.dbtools.plugin.api.cmdline.CommandProvider;
import oracle.dbtools.plugin.api.cmdline.annotations.Argument;
import oracle.dbtools.plugin.api.cmdline.annotations.Command;
import oracle.dbtools.plugin.api.cmdline.annotations.Option;
import oracle.dbtools.plugin.api.i18n.annotations.TranslatableText;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.plugin.api.types.TypeQualifier;

/**
 * The program's start: {@code [global options] [command] [options] [arguments]}. The commands are
 * the {@link Command} classes of the application scope, {@code install} when none is named.
 */
public final class Main {
	private Main() {
	}

	public static void main(String[] args) {
		System.exit(run(System.out, System.err, args));
	}

	/**
	 * Runs the command line and returns its exit code: 0 when the command or help ran, 1 when the
	 * command failed or the command line is wrong.
	 */
	public static int run(PrintStream out, PrintStream err, String... arguments) {
		// A mutable queue: value, flag and remove take tokens off its front as they are parsed.
		LinkedList<String> args = new LinkedList<>(Arrays.asList(arguments));
		Map<String, GlobalOption> globals = globalOptions();
		Map<String, Object> global = new HashMap<>();
		Usage usage = null;
		try {
			// Stops at the first token that is no global option's --name. For --a x --b cmd, with
			// a taking a value and b a flag, a is x, b is TRUE and cmd stays at the front.
			while (!args.isEmpty() && globals.containsKey(args.peek())) {
				GlobalOption option = globals.get(args.peek());
				global.put(option.name(), option.hasArgument() ? value(args) : flag(args));
			}
		} catch (Usage e) {
			// The error is kept and raised only once the commands are known, so the help printed
			// with it can list them.
			usage = e;
		}
		try (ApplicationContext app = context(global, err)) {
			Services services = app.services();
			// A TreeMap, so help lists commands by name; of two providers with the same name, the
			// later one is kept.
			Map<String, Class<?>> commands = new TreeMap<>();
			for (Class<?> type : services.providers(CommandProvider.class)) {
				Command command = type.getAnnotation(Command.class);
				if (command != null) {
					commands.put(command.name(), type);
				}
			}
			try {
				if (usage != null) {
					throw usage;
				}
				// When no command is named, or the next token is an option, the remaining tokens
				// go to install as its options and arguments.
				String name = args.isEmpty() || args.peek().startsWith("--") ? "install" : args.remove();
				// Checked before the known commands, so help works without a provider of that
				// name; any tokens after it are ignored.
				if (HELP.equals(name)) {
					help(out, globals, commands);
					return 0;
				}
				if (!commands.containsKey(name)) {
					throw new Usage(CommandMessages.format(CommandMessages.INVALIDCOMMAND, name));
				}
				Map<String, Object> values = values(commands.get(name).getAnnotation(Command.class), args);
				// The command gets every command's class by its name in the same map as its
				// values; on a shared key the class replaces the value.
				values.putAll(commands);
				// The timer covers both creating and running the command; stop is reached only
				// when execute returns normally.
				ExecutionTiming timing = services.acquire(ExecutionTimers.class).timer(new TimingPoint(name)).start();
				((CommandProvider) services.newInstance(commands.get(name))).execute(values);
				timing.stop();
				return 0;
			} catch (Usage e) {
				err.println(e.getMessage());
				help(err, globals, commands);
			} catch (Exception e) {
				// Other failures are logged at FINE; the user sees only the message, or the
				// exception's toString when it has none.
				services.acquire(Log.class).fine(e);
				err.println(e.getMessage() == null ? e.toString() : e.getMessage());
			}
		} catch (Exception e) {
			err.println(e.getMessage() == null ? e.toString() : e.getMessage());
		}
		return 1;
	}

	/**
	 * The application scope over the configuration folder, {@code --config} or else the current
	 * folder. {@code --debug}, {@code --verbose} and {@code --timing} lower the level of the log,
	 * which goes to the error stream, and of the fallback log.
	 */
	private static ApplicationContext context(Map<String, Object> global, PrintStream err) throws URISyntaxException {
		// Without a configuration folder, the empty path becomes the current folder's absolute
		// path.
		String config = (String) global.get(GlobalOptions.CONFIG);
		ConfigurationContext.Builder conf = ConfigurationContext.builder().folder(Paths.get(config == null ? "" : config).toAbsolutePath());
		if (global.containsKey(GlobalOptions.SECRETS)) {
			conf.override("secrets-folder", (String) global.get(GlobalOptions.SECRETS));
		}
		// The most detailed of the given options wins, verbose over debug over timing; with none
		// of them, the level comes from the system properties.
		Level level = global.containsKey(GlobalOptions.VERBOSE) ? Level.FINEST : global.containsKey(GlobalOptions.DEBUG) ? Level.FINE
				: global.containsKey(GlobalOptions.TIMING) ? TimingPoint.FINE_TIMING : LogNamespace.PRODUCT.level(System.getProperties());
		FallbackLog.level(level);
		// The path named war is where Main's classes were loaded from; a location that is no valid
		// URI throws URISyntaxException.
		Services.Builder services = ApplicationContext.using(Main.class.getClassLoader())
				.set(TypeQualifier.named(Path.class, "war"), Paths.get(Main.class.getProtectionDomain().getCodeSource().getLocation().toURI()))
				.set(Clock.class, Clocks.defaultClock())
				.set(LogSink.class, AppendableLogSink.using(err).sinkContext(LogMessage.sinkContext(level).build()).build());
		// Every global option given also becomes a named service, named without the dashes, its
		// value a String or TRUE.
		global.forEach((name, value) -> services.set(TypeQualifier.named(Object.class, name), value));
		if (Console.instance() != null) {
			services.set(Console.class, Console.instance());
		}
		return new ApplicationContext(conf.build(), services);
	}

	private static Map<String, Object> values(Command command, LinkedList<String> args) throws Usage {
		Map<String, Object> values = new HashMap<>();
		int argument = 0;
		while (!args.isEmpty()) {
			Option option = null;
			for (Option o : command.options()) {
				// Compares the token with --name exactly; if several options match, the last one
				// in the annotation wins.
				option = ("--" + o.name()).equals(args.peek()) ? o : option;
			}
			if (option != null) {
				values.put(option.name(), option.hasArgument() ? value(args) : flag(args));
			} else if (!args.peek().startsWith("--") && argument < command.arguments().length) {
				values.put(command.arguments()[argument++].name(), args.remove());
			} else {
				throw new Usage(CommandMessages.format(CommandMessages.UNKNOWN_OPTION, args.peek()));
			}
		}
		return values;
	}

	/**
	 * Takes an option and its value off the arguments.
	 */
	private static String value(LinkedList<String> args) throws Usage {
		String option = args.remove();
		// A next token that starts with -- counts as a missing value, so no value can begin with
		// --.
		if (args.isEmpty() || args.peek().startsWith("--")) {
			throw new Usage(CommandMessages.format(CommandMessages.MISSING_OPTION_VALUE, option));
		}
		return args.remove();
	}

	/**
	 * Gives TRUE; a flag that is not given leaves no key at all rather than FALSE.
	 */
	private static Boolean flag(LinkedList<String> args) {
		args.remove();
		return Boolean.TRUE;
	}

	private static void help(PrintStream out, Map<String, GlobalOption> globals, Map<String, Class<?>> commands) {
		out.println(CommandMessages.getString(CommandMessages.HELP));
		out.println(CommandMessages.getString(CommandMessages.GLOBAL_OPTIONS));
		globals.values().forEach(o -> line(out, "  --" + o.name() + (o.hasArgument() ? " <value>" : ""), o.description().toString()));
		out.println(CommandMessages.getString(CommandMessages.COMMANDLIST));
		line(out, "  " + HELP, CommandMessages.getString(CommandMessages.HELP_COMMAND));
		for (Class<?> type : commands.values()) {
			Command command = type.getAnnotation(Command.class);
			line(out, "  " + command.name(), text(command.description()));
			for (Option o : command.options()) {
				line(out, "      --" + o.name() + (o.hasArgument() ? " <value>" : ""), text(o.description()));
			}
			for (Argument a : command.arguments()) {
				line(out, "      <" + a.name() + ">", text(a.description()));
			}
		}
	}

	private static void line(PrintStream out, String name, String description) {
		out.println(String.format("%-32s %s", name, description));
	}

	private static String text(TranslatableText text) {
		return new TranslatableMessage(text.type(), text.id(), "").toString();
	}

	/**
	 * The options that GlobalOptions declares, by their {@code --name}.
	 */
	private static Map<String, GlobalOption> globalOptions() {
		Map<String, GlobalOption> options = new TreeMap<>();
		try {
			// Only fields of type GlobalOption count. They must be static, since get(null) reads
			// them without an instance, and setAccessible lets private ones be read.
			for (Field field : GlobalOptions.class.getDeclaredFields()) {
				if (field.getType() == GlobalOption.class) {
					field.setAccessible(true);
					GlobalOption option = (GlobalOption) field.get(null);
					// Keyed by --name, so a raw token is looked up as it stands, and sorted, so
					// help lists the options by name.
					options.put("--" + option.name(), option);
				}
			}
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
		return options;
	}

	/**
	 * A command line that names no command, option or value that fits.
	 */
	private static final class Usage extends Exception {
		Usage(String message) {
			super(message);
		}

		private static final long serialVersionUID = 1L;
	}

	private static final String HELP = "help";
}
