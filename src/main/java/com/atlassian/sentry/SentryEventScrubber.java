/*
 * Transforms a Sentry event; returning null, as DROP_ALL_EVENTS does, drops it.
 */
package com.atlassian.sentry;

import io.sentry.SentryEvent;

public interface SentryEventScrubber {
    SentryEventScrubber BYPASS = event -> event;
    SentryEventScrubber DROP_ALL_EVENTS = event -> null;

    SentryEvent scrub(SentryEvent event) throws Exception;
}
