package com.atlassian.sentry;

import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * Handed to every Customizer while the config bean is built. The setters replace, so the last
 * customizer to set a value wins.
 */
public interface MicrosSentryConfig {
    /**
     * @param jsonField json path of the fields to allow. See {@link com.atlassian.sentry.impl.SentryEventJsonScrubber} for details of the expected format
     */
    void allowJsonField(String jsonField);

    /**
     * @param jsonField            json path of the fields to allow. See {@link com.atlassian.sentry.impl.SentryEventJsonScrubber} for details of the expected format
     * @param sentryJsonElementMapper mapper to be applied if the field is present
     */
    void allowJsonField(String jsonField, SentryJsonElementMapper sentryJsonElementMapper);

    /**
     * Read for every event. Returning false, null or throwing blocks the event.
     */
    void setEnabledFlag(Supplier<Boolean> isEnabled);

    /**
     * Called once per processed event, including failed ones.
     */
    void setEventProcessedRecorder(Consumer<SentryEventProcessed> eventProcessedRecorder);

    interface Customizer {
        void customize(MicrosSentryConfig config);
    }
}
