/*
 * Tests the dependency-injection scope: Services is built from providers found on the test class
 * loader, plus explicit values for a log sink, a fixed clock and the named string greeting.name.
 * The annotated classes at the end of this file are those providers. The tests cover constructor
 * injection of named and optional values and one shared singleton. They also cover priority order
 * when acquiring every implementation, child scopes that override a type while sharing the
 * parent's singletons, failures for missing and cyclic dependencies, and log formatting.
 */
package oracle.dbtools.common.di;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringWriter;
import java.time.Clock;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.junit.jupiter.api.Test;

import oracle.dbtools.common.logging.AppendableLogSink;
import oracle.dbtools.common.logging.JDKLogFormatter;
import oracle.dbtools.common.logging.LogMessage;
import oracle.dbtools.common.logging.LogSink;
import oracle.dbtools.plugin.api.di.annotations.Optional;
import oracle.dbtools.plugin.api.di.annotations.Priority;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.plugin.api.types.TypeQualifier;

class ServicesTest {
    private static Services scope(StringWriter out) {
        // The sink passes INFO and above, so fine messages are dropped; the fixed clock makes the
        // timestamp in formatted lines predictable, and the named string satisfies Greeter's
        // greeting.name parameter.
        LogSink sink = AppendableLogSink.using(out).sinkContext(LogMessage.sinkContext(Level.INFO).build()).build();
        return Services.builder().load(ServicesTest.class.getClassLoader())
            .set(LogSink.class, sink)
            .set(Clock.class, Clock.fixed(Instant.parse("2026-01-02T03:04:05.678Z"), ZoneOffset.UTC))
            .set(TypeQualifier.named(String.class, "greeting.name"), "world")
            .build("test");
    }

    @Test
    void discoveredProviderIsInjectedWithNamedValueAndSingletonService() throws Exception {
        try (Services services = scope(new StringWriter())) {
            // Each acquire constructs a new Greeter, but Counter is a singleton, so its count goes
            // 1 then 2; no suffix is set, so nothing is appended.
            assertEquals("hello world 1", services.acquire(Greeter.class).text());
            assertEquals("hello world 2", services.acquire(Greeter.class).text());
            // ServiceSet.load over the same class loader lists Greeter among the discovered
            // providers.
            assertTrue(ServiceSet.load(getClass().getClassLoader()).contains(Greeter.class));
        }
    }

    @Test
    void acquireAllFollowsPriorityAndExplicitInstancesComeFirst() throws Exception {
        try (Services services = scope(new StringWriter())) {
            // Stranger, which lacks its dependency, is left out
            List<String> texts = new ArrayList<>();
            // Welcomer at priority 7 comes before Greeter at priority 1, so a higher priority
            // sorts first; Greeter shows 1 because this scope is new.
            services.acquireAll(TypeQualifier.provides(Greeting.class), true).forEach(g -> texts.add(g.text()));
            assertEquals(List.of("welcome", "hello world 1"), texts);

            // The child sets its own Greeting, which acquire returns ahead of discovered
            // providers, while Counter still resolves to the parent's single instance.
            Services child = services.extend().set(Greeting.class, (Greeting) () -> "mine").build("child");
            assertEquals("mine", child.acquire(Greeting.class).text());
            assertSame(services.acquire(Counter.class), child.acquire(Counter.class));
        }
    }

    @Test
    void missingAndCyclicDependenciesFail() throws Exception {
        // No greeting.name is set here, so Greeter cannot be built, and Loop needs itself, so
        // acquiring it must report a cycle.
        try (Services services = Services.builder().load(getClass().getClassLoader()).build()) {
            assertThrows(DependencyInjectionException.class, () -> services.acquire(Greeter.class));
            assertThrows(CyclicDependencyException.class, () -> services.acquire(Loop.class));
            assertFalse(services.canProvide(TypeQualifier.named(String.class, "greeting.name")));
                    }
    }

    @Test
    void loggedMessageIsFormattedWithLevelAndText() throws Exception {
        StringWriter out = new StringWriter();
        try (Services services = scope(out)) {
            // Fine is below the sink's INFO level, so only the warning line is written: timestamp,
            // padded level, text, newline.
            Log log = services.acquire(Log.class);
            log.fine("not shown");
            log.warning("disk almost full");
        }
        // The output is checked only after the try block has closed the scope.
        assertEquals("2026-01-02T03:04:05.678Z WARNING     disk almost full\n", out.toString());
    }

    @Test
    void formatterKeepsItsFieldsWhenModifiedOrWhenItsBuilderIsReused() {
        // all is built before hideAll and keeps every field; textOnly shows only the message, and
        // modify().build() keeps that hidden state.
        LogMessage.Builder message = new LogMessage.Builder(Level.WARNING, Instant.parse("2026-01-02T03:04:05.678Z")).message("disk almost full");
        JDKLogFormatter.Builder builder = JDKLogFormatter.builder();
        JDKLogFormatter all = builder.build();
        JDKLogFormatter textOnly = builder.hideAll().build();
        assertEquals("2026-01-02T03:04:05.678Z WARNING     disk almost full\n", all.format(message));
        assertEquals("disk almost full\n", textOnly.modify().build().format(message));
    }
}

interface Greeting {
    String text();
}

@Provides
@Singleton
class Counter {
    int next() {
        // Pre-increment, so the first call returns 1.
        return ++count;
    }

    private int count;
}

@Provides
@Priority(1)
class Greeter implements Greeting {
    @Inject
    Greeter(@Named("greeting.name") String name, Counter counter, @Optional @Named("greeting.suffix") String suffix) {
        this.text = "hello " + name + " " + counter.next() + (suffix == null ? "" : suffix);
    }

    @Override
    public String text() {
        return text;
    }

    private final String text;
}

@Provides
@Priority(7)
class Welcomer implements Greeting {
    @Override
    public String text() {
        return "welcome";
    }
}

@Provides
@Priority(3)
class Stranger implements Greeting {
    /**
     * Nothing sets greeting.stranger, so this provider cannot be built in these scopes.
     */
    @Inject
    Stranger(@Named("greeting.stranger") String name) {
    }

    @Override
    public String text() {
        return "stranger";
    }
}

@Provides
class Loop {
    /**
     * The constructor needs a Loop to make a Loop, which the scope must detect as a cycle.
     */
    @Inject
    Loop(Loop self) {
    }
}
