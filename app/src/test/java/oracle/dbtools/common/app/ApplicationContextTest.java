/*
 * Starts ApplicationContext over a ServletContext built as a proxy. It checks setting injection,
 * the resource-templates flag, lifecycle order and closing when a lifecycle throws. The classes
 * after the test class are what the context finds. TestSettings declares named settings with
 * defaults, and SettingsUser receives them through its constructor. The lifecycle classes append
 * start and stop events to the shared EVENTS list, which a test clears before checking it. The
 * INJECTABLE_SERVICES attribute names service classes for one context.
 */
package oracle.dbtools.common.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Named;
import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.dbtools.conf.ConfigurationMap;
import oracle.dbtools.entrypoint.SystemState;
import oracle.dbtools.entrypoint.WebApplicationEntryPoint;
import oracle.dbtools.entrypoint.WebApplicationLifeCycle;
import oracle.dbtools.plugin.api.conf.Configuration;
import oracle.dbtools.plugin.api.conf.ConfigurationSetting;
import oracle.dbtools.plugin.api.di.annotations.Priority;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.types.TypeQualifier;

class ApplicationContextTest {
    /**
     * The proxy answers only five methods. config.url gives the folder, and attributes live in the
     * caller's map so tests can read what the context stores. Every other call, including any
     * other init parameter, returns null.
     */
    static ServletContext servletContext(Path configFolder, Map<String, Object> attributes) {
        return (ServletContext) Proxy.newProxyInstance(ApplicationContextTest.class.getClassLoader(), new Class<?>[] { ServletContext.class },
            (proxy, method, args) -> {
                switch (method.getName()) {
                case "getInitParameter":
                    return "config.url".equals(args[0]) ? configFolder.toString() : null;
                case "getClassLoader":
                    return ApplicationContextTest.class.getClassLoader();
                case "getContextPath":
                    return "/test";
                case "getAttribute":
                    return attributes.get(args[0]);
                case "setAttribute":
                    return attributes.put((String) args[0], args[1]);
                default:
                    return null;
                }
            });
    }

    /**
     * test.greeting is read from settings.xml, overriding hello; test.answer is not set there, so
     * it keeps 42. The context also stores itself under APPLICATION_CONTEXT and binds the folder
     * as a Path named conf-folder.
     */
    @Test
    void settingsAreInjectedFromTheConfigurationFolderElseTheirDefaults(@TempDir Path dir) throws Exception {
        ConfigurationMap.empty().modify().add("test.greeting", "hi").build().write(dir.resolve("global/settings.xml"));
        Map<String, Object> attributes = new HashMap<>();
        try (ApplicationContext app = ApplicationContext.using(servletContext(dir, attributes))) {
            SettingsUser user = app.services().acquire(SettingsUser.class);
            assertEquals("hi", user.greeting);
            assertEquals(42, user.answer);
            assertEquals("true", app.services().acquire(Configuration.class).get("resource.templates.enabled"));
            assertSame(app, attributes.get(ApplicationContext.APPLICATION_CONTEXT));
            assertEquals(dir, app.services().acquire(TypeQualifier.named(Path.class, "conf-folder")));
        }
    }

    /**
     * With a folder that does not exist, resource.templates.enabled reads false and greeting falls
     * back to its default.
     */
    @Test
    void resourceTemplatesAreDisabledWithoutTheFolder(@TempDir Path dir) throws Exception {
        try (ApplicationContext app = ApplicationContext.using(servletContext(dir.resolve("missing"), new HashMap<>()))) {
            assertEquals("false", app.services().acquire(Configuration.class).get("resource.templates.enabled"));
            assertEquals("hello", app.services().acquire(SettingsUser.class).greeting);
        }
    }

    /**
     * FirstLifeCycle has priority 2 and SecondLifeCycle 1, and first starts first, so higher
     * priority starts earlier; close stops them in reverse order. EVENTS is cleared first because
     * other tests add to the same static list.
     */
    @Test
    void lifecyclesStartInOrderAndStopInReverse(@TempDir Path dir) throws Exception {
        Files.createDirectories(dir);
        RecordingLifeCycle.EVENTS.clear();
        ApplicationContext app = ApplicationContext.using(servletContext(dir, new HashMap<>()));
        assertEquals(List.of("start first", "start second"), RecordingLifeCycle.EVENTS);
        app.close();
        assertEquals(List.of("start first", "start second", "stop second", "stop first"), RecordingLifeCycle.EVENTS);
    }

    /**
     * close passes the lifecycle's exception on, yet the services end up closed anyway.
     */
    @Test
    void theServicesAreClosedWhenALifeCycleFailsToStop(@TempDir Path dir) throws Exception {
        Map<String, Object> attributes = new HashMap<>();
        attributes.put(ApplicationContext.INJECTABLE_SERVICES, List.of(FailingLifeCycle.class));
        ApplicationContext app = ApplicationContext.using(servletContext(dir, attributes));
        assertThrows(IllegalStateException.class, app::close);
        assertTrue(app.services().isClosed());
    }

    /**
     * contextDestroyed passes on the web lifecycle's exception, but FirstLifeCycle is still
     * stopped. SecondLifeCycle records no event when the attribute lists the classes.
     */
    @Test
    void theApplicationIsClosedWhenAWebLifeCycleFailsToStop(@TempDir Path dir) throws Exception {
        RecordingLifeCycle.EVENTS.clear();
        Map<String, Object> attributes = new HashMap<>();
        attributes.put(ApplicationContext.INJECTABLE_SERVICES, List.of(FirstLifeCycle.class, FailingWebLifeCycle.class));
        ServletContextEvent event = new ServletContextEvent(servletContext(dir, attributes));
        WebApplicationEntryPoint entryPoint = new WebApplicationEntryPoint();
        entryPoint.contextInitialized(event);
        assertThrows(IllegalStateException.class, () -> entryPoint.contextDestroyed(event));
        assertEquals(List.of("start first", "stop first"), RecordingLifeCycle.EVENTS);
    }

    @Test
    void theProcessStateWritesToTheStandardStreams() {
        assertTrue(SystemState.isSystem(SystemState.getInstance().out()));
        assertTrue(SystemState.isSystem(SystemState.getInstance().err()));
    }
}

class FailingLifeCycle implements ApplicationLifeCycle {
    @Override
    public void startup(ApplicationContext app) {
    }

    @Override
    public void shutdown(ApplicationContext app) {
        throw new IllegalStateException("cannot stop");
    }
}

class FailingWebLifeCycle implements WebApplicationLifeCycle {
    @Override
    public void startup(ServletContext context) {
    }

    @Override
    public void shutdown(ServletContext context) {
        throw new IllegalStateException("cannot stop");
    }
}

/**
 * These defaults, hello and 42, are what the tests see whenever settings.xml does not set the
 * name.
 */
@Provides
abstract class TestSettings {
    @Named("test.greeting")
    private static final ConfigurationSetting GREETING = ConfigurationSetting.setting("hello");
    @Named("test.answer")
    private static final ConfigurationSetting ANSWER = ConfigurationSetting.setting(42);
}

@Provides
class SettingsUser {
    @Inject
    SettingsUser(@Named("test.greeting") String greeting, @Named("test.answer") int answer) {
        this.greeting = greeting;
        this.answer = answer;
    }

    final String greeting;
    final int answer;
}

abstract class RecordingLifeCycle implements ApplicationLifeCycle {
    RecordingLifeCycle(String name) {
        this.name = name;
    }

    @Override
    public void startup(ApplicationContext app) {
        EVENTS.add("start " + name);
    }

    @Override
    public void shutdown(ApplicationContext app) {
        EVENTS.add("stop " + name);
    }

    private final String name;
    /**
     * Static, so shared by all instances and all tests. Only the tests clear it, before they check
     * it.
     */
    static final List<String> EVENTS = new ArrayList<>();
}

/**
 * Priority 2 against SecondLifeCycle's 1 puts this class first at startup and last at shutdown.
 */
@Provides
@Priority(2)
class FirstLifeCycle extends RecordingLifeCycle {
    FirstLifeCycle() {
        super("first");
    }
}

@Provides
@Priority(1)
class SecondLifeCycle extends RecordingLifeCycle {
    SecondLifeCycle() {
        super("second");
    }
}
