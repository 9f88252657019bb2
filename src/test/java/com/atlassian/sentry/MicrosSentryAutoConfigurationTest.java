/*
 * Boots a real Spring Boot context for each test from property strings, captures events through
 * the static Sentry API, then checks what reaches a before-send callback bean and what the
 * processed-event recorder receives. SENT and RECORDED are static lists shared by the test methods
 * and the bean lambdas, so close() shuts the context and empties both after every test. App
 * supplies only the callback that keeps each outgoing event. CustomizedApp adds two customizers
 * that allow and map JSON fields and set an enabled flag and a recorder. The last test calls
 * isEnabledByDefault directly, with no context.
 */
package com.atlassian.sentry;

import com.atlassian.sentry.impl.MicrosSentryEventProcessor;
import com.google.gson.JsonPrimitive;

import io.sentry.Sentry;
import io.sentry.SentryEvent;
import io.sentry.SentryLevel;
import io.sentry.SentryOptions;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

import static org.assertj.core.api.Assertions.assertThat;

/**
 * Starts Spring Boot as an app does: the library is found through its registration file.
 */
class MicrosSentryAutoConfigurationTest {
    /**
     * Events never go to this address: the before-send callback returns null, which makes the SDK
     * drop each event after the test has kept it.
     */
    private static final String DSN = "sentry.dsn=http://public@localhost:1/1";
    /**
     * Static because Spring builds the bean lambdas that fill these lists, and they must reach the
     * same lists the assertions read.
     */
    private static final List<SentryEvent> SENT = new ArrayList<>();
    private static final List<SentryEventProcessed> RECORDED = new ArrayList<>();

    private ConfigurableApplicationContext context;

    @AfterEach
    void close() {
        // Stays null when start threw, and in the test that never starts a context.
        if (context != null) {
            context.close();
        }
        // Without clearing, one test's events would be counted by the next, since the lists
        // outlive the test instance.
        SENT.clear();
        RECORDED.clear();
    }

    @Test
    void reportsCapturedExceptionsWithEnvironmentReleaseAndScrubbing() {
        // The size check right after the capture relies on the before-send callback running within
        // captureException.
        context = start(App.class, DSN, "micros.sentry.enabled=true");

        Sentry.captureException(new IllegalStateException("secret message"));

        assertThat(SENT).hasSize(1);
        final SentryEvent event = SENT.get(0);
        // The environment is MICROS_ENV, or "local" when unset, and the release is
        // MICROS_DEPLOYMENT_ID or null, so the test holds whether or not the variables are set.
        assertThat(event.getEnvironment()).isEqualTo(System.getenv().getOrDefault("MICROS_ENV", "local"));
        assertThat(event.getRelease()).isEqualTo(System.getenv("MICROS_DEPLOYMENT_ID"));
        assertThat(event.getExceptions().get(0).getType()).isEqualTo("IllegalStateException");
        // The exception type survives scrubbing but its message is replaced.
        assertThat(event.getExceptions().get(0).getValue()).isEqualTo("Redacted");
    }

    @Test
    void withoutDsnTheLibraryHasNoBeans() {
        // Without a sentry.dsn property, neither the processor nor the SentryEnabled bean is
        // registered.
        context = start(App.class);

        assertThat(context.getBeansOfType(MicrosSentryEventProcessor.class)).isEmpty();
        assertThat(context.getBeansOfType(MicrosSentryAutoConfiguration.SentryEnabled.class)).isEmpty();
    }

    @Test
    void disabledInConfigDropsEventsAndTellsNoRecorder() {
        // With micros.sentry.enabled=false the event is neither sent nor passed to the recorder
        // that CustomizedApp installs.
        context = start(CustomizedApp.class, DSN, "micros.sentry.enabled=false");

        Sentry.captureException(new IllegalStateException("boom"));

        assertThat(SENT).isEmpty();
        assertThat(RECORDED).isEmpty();
    }

    @Test
    void customizersAllowAndMapFieldsAndRecordEachEvent() {
        context = start(CustomizedApp.class, DSN, "micros.sentry.enabled=true");

        final SentryEvent captured = new SentryEvent(new IllegalStateException("boom"));
        captured.setLevel(SentryLevel.WARNING);
        // The extras cover four cases: kept is allowed as is, mapped has mappers in both
        // customizers, failing has a mapper that throws, and other is never allowed.
        captured.setExtras(Map.of("kept", "k", "mapped", "m", "failing", "f", "other", "o"));
        Sentry.captureEvent(captured);

        assertThat(SENT).hasSize(1);
        final SentryEvent event = SENT.get(0);
        // The mapped value is "second", so the mapper from mapLevelAndRecord wins over the one
        // from allowExtras. A mapper that throws leaves "Redacted", the same as a field that was
        // never allowed.
        assertThat(event.getExtras()).containsEntry("kept", "k")
                .containsEntry("mapped", "second")
                .containsEntry("failing", "Redacted")
                .containsEntry("other", "Redacted");
        // A customizer's path replaces the built-in mapper of the same path.
        assertThat(event.getLevel()).isEqualTo(SentryLevel.ERROR);
        assertThat(RECORDED).singleElement().matches(SentryEventProcessed::isSuccess);

        // The supplier given to setEnabledFlag reads this field on each event, so this capture is
        // blocked: both counts stay at 1. The flag is restored before the assertions, so a failure
        // there can't leave it false for other tests.
        CustomizedApp.enabled = false;
        Sentry.captureEvent(new SentryEvent());
        CustomizedApp.enabled = true;
        assertThat(SENT).hasSize(1);
        assertThat(RECORDED).hasSize(1);
    }

    @Test
    void enabledByDefaultOnlyOutsideLocalMicrosEnvironments() {
        // An empty environment and MICROS_ENV=local both give false, while prod gives true.
        assertThat(MicrosSentryAutoConfiguration.SentryEnabled.isEnabledByDefault(Map.of())).isFalse();
        assertThat(MicrosSentryAutoConfiguration.SentryEnabled.isEnabledByDefault(Map.of("MICROS_ENV", "local"))).isFalse();
        assertThat(MicrosSentryAutoConfiguration.SentryEnabled.isEnabledByDefault(Map.of("MICROS_ENV", "prod"))).isTrue();
    }

    private static ConfigurableApplicationContext start(final Class<?> app, final String... properties) {
        return new SpringApplicationBuilder(app).properties(properties).run();
    }

    @Configuration
    @EnableAutoConfiguration
    static class App {
        @Bean
        SentryOptions.BeforeSendCallback keepInsteadOfSending() {
            return (event, hint) -> {
                SENT.add(event);
                return null;
            };
        }
    }

    @Configuration
    static class CustomizedApp extends App {
        /**
         * Read through the setEnabledFlag supplier each time an event is processed; the customizer
         * test toggles it.
         */
        static volatile boolean enabled = true;

        @Bean
        MicrosSentryConfig.Customizer allowExtras() {
            return config -> {
                config.allowJsonField(".extra.kept");
                config.allowJsonField(".extra.mapped", element -> new JsonPrimitive("first"));
                config.allowJsonField(".extra.failing", element -> {
                    throw new IllegalArgumentException("mapper failed");
                });
            };
        }

        @Bean
        MicrosSentryConfig.Customizer mapLevelAndRecord() {
            return config -> {
                config.allowJsonField(".extra.mapped", element -> new JsonPrimitive("second"));
                config.allowJsonField(".level", element -> new JsonPrimitive("error"));
                config.setEnabledFlag(() -> enabled);
                config.setEventProcessedRecorder(RECORDED::add);
            };
        }
    }
}
