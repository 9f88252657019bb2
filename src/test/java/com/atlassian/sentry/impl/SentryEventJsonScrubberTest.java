/*
 * Round-trips a SentryEvent through the Sentry JSON serializer and a JsonScrubber that allows the
 * built-in Sentry fields. It checks that a new event comes back with its identifiers and exception
 * type kept and its free text redacted.
 */
package com.atlassian.sentry.impl;

import io.sentry.SentryEvent;
import io.sentry.SentryOptions;
import io.sentry.protocol.Message;
import io.sentry.protocol.SentryException;

import java.util.List;

import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;

class SentryEventJsonScrubberTest {

    @Test
    void roundTripsTheEventThroughSentryJsonKeepingOnlySentryFields() throws Exception {
        final SentryException exception = new SentryException();
        exception.setType("IllegalArgumentException");
        exception.setValue("user@example.com");
        final SentryEvent event = new SentryEvent();
        event.setExceptions(List.of(exception));
        final Message message = new Message();
        message.setFormatted("token=abc");
        event.setMessage(message);
        event.setPlatform("java");
        event.setServerName("host-1");
        event.setTag("user", "alice");

        final SentryEvent scrubbed = new SentryEventJsonScrubber(new SentryOptions(), new JsonScrubber())
                .allowSentryFields()
                .scrub(event);

        // The scrubber returns a new deserialized instance, yet the event ID carries over.
        assertThat(scrubbed).isNotSameAs(event);
        assertThat(scrubbed.getEventId()).isEqualTo(event.getEventId());
        assertThat(scrubbed.getPlatform()).isEqualTo("java");
        assertThat(scrubbed.getMessage().getFormatted()).isEqualTo("Redacted");
        assertThat(scrubbed.getTag("user")).isEqualTo("Redacted");
        assertThat(scrubbed.getExceptions().get(0).getType()).isEqualTo("IllegalArgumentException");
        assertThat(scrubbed.getExceptions().get(0).getValue()).isEqualTo("Redacted");
        // The server name is kept only when MICROS_ENV is set in the test process's environment;
        // otherwise it is redacted.
        assertThat(scrubbed.getServerName()).isEqualTo(System.getenv().containsKey("MICROS_ENV") ? "host-1" : "Redacted");
    }
}
