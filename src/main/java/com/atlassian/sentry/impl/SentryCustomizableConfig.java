/*
 * Mutable holder for what customizers set through MicrosSentryConfig; the auto-configuration reads
 * it back when building the processor and scrubber. Until changed, the enabled flag always returns
 * true, the recorder does nothing, and no extra fields are allowed.
 */
package com.atlassian.sentry.impl;

import com.atlassian.sentry.MicrosSentryConfig;
import com.atlassian.sentry.SentryEventProcessed;
import com.atlassian.sentry.SentryJsonElementMapper;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Supplier;

public class SentryCustomizableConfig implements MicrosSentryConfig {
    /**
     * Repeating a path keeps the last mapper; the getter returns this same map rather than a copy.
     */
    private final Map<String, JsonScrubber.Mapper> extraAllowedJsonFields = new HashMap<>();
    private Supplier<Boolean> enabledFlag = () -> true;
    private Consumer<SentryEventProcessed> eventProcessedRecorder = eventProcessed -> {};

    @Override
    public void allowJsonField(final String jsonField) {
        extraAllowedJsonFields.put(jsonField, JsonScrubber.Mapper.ALLOW);
    }

    @Override
    public void allowJsonField(final String jsonField, final SentryJsonElementMapper sentryJsonElementMapper) {
        extraAllowedJsonFields.put(jsonField, sentryJsonElementMapper);
    }

    public Map<String, JsonScrubber.Mapper> getExtraAllowedJsonFields() {
        return extraAllowedJsonFields;
    }

    @Override
    public void setEnabledFlag(final Supplier<Boolean> isEnabled) {
        // There is a single slot, so each call replaces the previous supplier instead of combining
        // them; the recorder setter below behaves the same way.
        this.enabledFlag = isEnabled;
    }

    public Supplier<Boolean> getEnabledFlag() {
        return enabledFlag;
    }

    @Override
    public void setEventProcessedRecorder(final Consumer<SentryEventProcessed> eventProcessedRecorder) {
        this.eventProcessedRecorder = eventProcessedRecorder;
    }

    public Consumer<SentryEventProcessed> getEventProcessedRecorder() {
        return eventProcessedRecorder;
    }

}
