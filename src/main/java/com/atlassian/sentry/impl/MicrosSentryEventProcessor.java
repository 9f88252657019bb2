/*
 * Sentry EventProcessor that drops every event while any enabled flag is false. Otherwise it sets
 * environment and release from the process environment, hands the event to the scrubber, and
 * reports duration and success to each recorder. No failure propagates to Sentry: a throwing flag
 * blocks the event, and a throwing scrubber makes the event drop (null) and be reported as
 * unsuccessful. A throwing recorder is logged and skipped.
 */
package com.atlassian.sentry.impl;

import com.atlassian.sentry.SentryEventProcessed;
import com.atlassian.sentry.SentryEventScrubber;

import io.sentry.EventProcessor;
import io.sentry.Hint;
import io.sentry.SentryEvent;

import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MicrosSentryEventProcessor implements EventProcessor {
    private static final Logger LOGGER = LoggerFactory.getLogger(MicrosSentryEventProcessor.class);

    private final Map<String, String> env;
    private final List<Supplier<Boolean>> enabledFlags;
    private final List<Consumer<SentryEventProcessed>> eventProcessedRecorders;
    private final SentryEventScrubber scrubber;

    public MicrosSentryEventProcessor(final Map<String, String> env, final List<Supplier<Boolean>> enabledFlags, final List<Consumer<SentryEventProcessed>> eventProcessedRecorders, final SentryEventScrubber scrubber) {
        this.env = env;
        this.enabledFlags = enabledFlags;
        this.eventProcessedRecorders = eventProcessedRecorders;
        this.scrubber = scrubber;
    }

    @Override
    public SentryEvent process(final SentryEvent event, final Hint hint) {
        // Blocked events return before timing starts, so recorders are told nothing about them.
        if (isBlockingEvents()) {
            return null;
        }

        return timeExecution(() -> doProcess(event));
    }

    private <T> T timeExecution(final Callable<T> process) {
        final Instant start = Instant.now();
        // Success stays true unless the call throws; a scrubber that returns null, like
        // DROP_ALL_EVENTS, still counts as a success.
        boolean success = true;
        try {
            return process.call();
        } catch (final Exception exception) {
            LOGGER.warn("Failed to process Sentry event", exception);
            success = false;
            return null;
        } finally {
            final Instant end = Instant.now();
            // Reporting sits in finally, so recorders hear about both successful and failed
            // events.
            reportEventProcessed(new SentryEventProcessedDetails(Duration.between(start, end), success));
        }
    }

    private SentryEvent doProcess(final SentryEvent event) throws Exception {
        // Example: with no MICROS_ENV the environment becomes "local", and with no
        // MICROS_DEPLOYMENT_ID the release is set to null.
        final String microsEnv = env.getOrDefault("MICROS_ENV", "local");
        final String microsDeploymentId = env.get("MICROS_DEPLOYMENT_ID");

        event.setEnvironment(microsEnv);
        event.setRelease(microsDeploymentId);
        return scrubber.scrub(event);
    }

    public boolean isBlockingEvents() {
        try {
            // allMatch stops at the first false supplier and is true for an empty list, so an
            // empty list never blocks events.
            return !enabledFlags.stream().allMatch(Supplier::get);
        } catch (final Exception e) {
            LOGGER.warn("Failed to check if Sentry is enabled. Defaulting to disabled", e);
            return true;
        }
    }

    private void reportEventProcessed(final SentryEventProcessedDetails details) {
        // Each recorder is wrapped separately, so one failing recorder does not stop the rest.
        for (final Consumer<SentryEventProcessed> eventProcessedRecorder : eventProcessedRecorders) {
            try {
                eventProcessedRecorder.accept(details);
            } catch (Exception e) {
                LOGGER.warn("Failed to report processed Sentry event", e);
            }
        }
    }

    private static class SentryEventProcessedDetails implements SentryEventProcessed {
        private final Duration duration;
        private final boolean success;

        SentryEventProcessedDetails(final Duration duration, final boolean success) {
            this.duration = duration;
            this.success = success;
        }

        @Override
        public Duration getDuration() {
            return duration;
        }

        @Override
        public boolean isSuccess() {
            return success;
        }
    }
}
