/*
 * Builds MicrosSentryEventProcessor directly from an environment map, a list of enabled flags,
 * recorders and a scrubber, then calls process as the SDK would. Each test checks the returned
 * event, where null means dropped, along with its environment and release and what the recorded
 * list receives. The processor helper wires that list in as the only recorder.
 */
package com.atlassian.sentry.impl;

import com.atlassian.sentry.SentryEventProcessed;
import com.atlassian.sentry.SentryEventScrubber;

import io.sentry.Hint;
import io.sentry.SentryEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;

class MicrosSentryEventProcessorTest {
    /**
     * The environment comes from MICROS_ENV and the release from MICROS_DEPLOYMENT_ID.
     */
    private static final Map<String, String> MICROS = Map.of("MICROS_ENV", "prod", "MICROS_DEPLOYMENT_ID", "deployment-1");

    /**
     * An instance field, so under JUnit's per-method lifecycle each test starts with an empty
     * list.
     */
    private final List<SentryEventProcessed> recorded = new ArrayList<>();

    @Test
    void bypassSendsTheEventWithEnvironmentAndRelease() {
        final SentryEvent event = new SentryEvent();
        event.setServerName("host");

        final SentryEvent processed = processor(MICROS, List.of(), SentryEventScrubber.BYPASS).process(event, new Hint());

        // BYPASS returns the same instance with its other fields untouched, setting only
        // environment and release.
        assertThat(processed).isSameAs(event);
        assertThat(processed.getServerName()).isEqualTo("host");
        assertThat(processed.getEnvironment()).isEqualTo("prod");
        assertThat(processed.getRelease()).isEqualTo("deployment-1");
        assertThat(recorded).singleElement().matches(SentryEventProcessed::isSuccess);
    }

    @Test
    void dropAllEventsDropsThem() {
        assertThat(processor(MICROS, List.of(), SentryEventScrubber.DROP_ALL_EVENTS).process(new SentryEvent(), new Hint())).isNull();
    }

    @Test
    void withoutMicrosVariablesTheEnvironmentIsLocalAndThereIsNoRelease() {
        final SentryEvent event = new SentryEvent();
        // Without MICROS_DEPLOYMENT_ID, the release that the SDK set is overwritten with null
        // rather than kept.
        event.setRelease("from-sdk");

        processor(Map.of(), List.of(), SentryEventScrubber.BYPASS).process(event, new Hint());

        assertThat(event.getEnvironment()).isEqualTo("local");
        assertThat(event.getRelease()).isNull();
    }

    @Test
    void aScrubberThatThrowsDropsTheEventAndRecordsFailure() {
        final SentryEventScrubber failing = event -> {
            throw new IllegalStateException("scrubbing failed");
        };

        // The scrubber's exception is caught: the event is dropped and one failed record is made.
        assertThat(processor(MICROS, List.of(), failing).process(new SentryEvent(), new Hint())).isNull();
        assertThat(recorded).singleElement().matches(processed -> !processed.isSuccess());
    }

    @Test
    void aRecorderThatThrowsChangesNothingForTheEventOrTheOtherRecorders() {
        final Consumer<SentryEventProcessed> failing = processed -> {
            throw new IllegalStateException("recorder failed");
        };
        final SentryEvent event = new SentryEvent();

        // The throwing recorder comes first, yet the second one still records success and the
        // event comes back unchanged.
        final SentryEvent processed = new MicrosSentryEventProcessor(MICROS, List.of(), List.of(failing, recorded::add), SentryEventScrubber.BYPASS)
                .process(event, new Hint());

        assertThat(processed).isSameAs(event);
        assertThat(recorded).singleElement().matches(SentryEventProcessed::isSuccess);
    }

    @Test
    void aFalseNullOrThrowingFlagBlocksTheEventAndTellsNoRecorder() {
        final Supplier<Boolean> throwing = () -> {
            throw new IllegalStateException("flag failed");
        };
        // Each flag follows one that returns true, so a single false, null or throwing flag is
        // enough to drop the event. Unlike a scrubber failure, no recorder is told.
        for (final Supplier<Boolean> flag : List.<Supplier<Boolean>>of(() -> false, () -> null, throwing)) {
            assertThat(processor(MICROS, List.of(() -> true, flag), SentryEventScrubber.BYPASS).process(new SentryEvent(), new Hint())).isNull();
        }
        assertThat(recorded).isEmpty();
    }

    private MicrosSentryEventProcessor processor(final Map<String, String> env, final List<Supplier<Boolean>> flags, final SentryEventScrubber scrubber) {
        return new MicrosSentryEventProcessor(env, flags, List.of(recorded::add), scrubber);
    }
}
