/*
 * Scrubs a Sentry event by round-tripping it through JSON. The event is serialized with the Sentry
 * SDK's JsonSerializer, a JsonScrubber redacts every primitive whose path is not allow-listed, and
 * the result is deserialized into a new SentryEvent. allowSentryFields registers the default list,
 * and allowField or allowFields add more entries. Registration mutates the shared JsonScrubber, so
 * it belongs before scrub is used. A path starts with "." at the top level, uses "." between
 * object keys and "[]" for any array element, as in ".breadcrumbs[].level".
 */
package com.atlassian.sentry.impl;

import com.atlassian.sentry.SentryEventScrubber;
import com.google.gson.JsonPrimitive;

import io.sentry.JsonSerializer;
import io.sentry.SentryEvent;
import io.sentry.SentryOptions;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SentryEventJsonScrubber implements SentryEventScrubber {
    private static final Logger SCRUBBER_LOGGER = LoggerFactory.getLogger(JsonScrubber.ROOT_LOGGER_NAME);

    private final JsonScrubber jsonScrubber;
    private final SentryOptions options;

    public SentryEventJsonScrubber(final SentryOptions options, final JsonScrubber jsonScrubber) {
        this.options = options;
        this.jsonScrubber = jsonScrubber;
    }

    /**
     * Allows the known fields sent by the Java SDK,
     * restricting sub fields of the known nested classes.
     */
    public SentryEventJsonScrubber allowSentryFields() {
        // Only kept as is when running in Micros
        allowField(".server_name", serverName -> System.getenv().containsKey("MICROS_ENV") ? serverName : new JsonPrimitive("Redacted"));
        // Allowing a path keeps only primitives at that exact path; for example, keys in
        // ".breadcrumbs[].data" other than "method" are still redacted.
        allowField(".breadcrumbs[].category");
        allowField(".breadcrumbs[].data.method");
        allowField(".breadcrumbs[].level");
        allowField(".breadcrumbs[].timestamp");
        allowField(".breadcrumbs[].type");
        allowField(".contexts.MDC.local_request_id");
        allowField(".contexts.MDC.request_id");
        allowField(".contexts.runtime.name");
        allowField(".contexts.runtime.version");
        allowField(".environment");
        allowField(".event_id");
        allowField(".exception.values[].mechanism.type");
        allowField(".exception.values[].mechanism.handled");
        allowField(".exception.values[].module");
        allowField(".exception.values[].stacktrace.frames[].filename");
        allowField(".exception.values[].stacktrace.frames[].function");
        allowField(".exception.values[].stacktrace.frames[].in_app");
        allowField(".exception.values[].stacktrace.frames[].lineno");
        allowField(".exception.values[].stacktrace.frames[].module");
        allowField(".exception.values[].stacktrace.frames[].native");
        allowField(".exception.values[].thread_id");
        allowField(".exception.values[].type");
        allowField(".extra.thread_name");
        allowField(".level");
        allowField(".logger");
        allowField(".platform");
        allowField(".release");
        allowField(".request.method");
        allowField(".request.headers.accept");
        allowField(".request.headers.host");
        allowField(".request.headers.user-agent");
        allowField(".sdk.name");
        allowField(".sdk.packages[].name");
        allowField(".sdk.packages[].version");
        allowField(".sdk.version");
        allowField(".timestamp");
        allowField(".transaction");

        return this;
    }

    public SentryEventJsonScrubber allowField(final String allowedPath) {
        jsonScrubber.allow(allowedPath);
        return this;
    }

    public SentryEventJsonScrubber allowField(final String allowedPath, final JsonScrubber.Mapper mapper) {
        jsonScrubber.allow(allowedPath, mapper);
        return this;
    }

    public SentryEventJsonScrubber allowFields(final Map<String, JsonScrubber.Mapper> allowedPaths) {
        // Each entry goes through the two-argument allowField, so an entry mapped to ALLOW acts
        // like the one-argument form.
        allowedPaths.forEach(this::allowField);
        return this;
    }

    public Set<String> getAllowedFields() {
        return jsonScrubber.getAllowedFields();
    }

    @Override
    public SentryEvent scrub(final SentryEvent event) throws Exception {
        // A new serializer is built for each event from the shared options.
        final JsonSerializer serializer = new JsonSerializer(options);

        final StringWriter output = new StringWriter();
        serializer.serialize(event, output);
        final String json = output.toString();
        SCRUBBER_LOGGER.debug("Scrubbing json:\n" + json);

        final String scrubbedJson = jsonScrubber.scrub(json);
        SCRUBBER_LOGGER.debug("Scrubbed json:\n" + scrubbedJson);
        // Returns a newly deserialized event rather than the input. Serialization or parse errors
        // propagate to the caller, which in MicrosSentryEventProcessor logs them and drops the
        // event.
        return serializer.deserialize(new StringReader(scrubbedJson), SentryEvent.class);
    }
}
