/*
 * Outcome of processing one Sentry event: elapsed time and success.
 */
package com.atlassian.sentry;

import java.time.Duration;

public interface SentryEventProcessed {
    Duration getDuration();

    boolean isSuccess();
}
