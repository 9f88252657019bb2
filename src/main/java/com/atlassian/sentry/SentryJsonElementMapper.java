/*
 * JsonScrubber.Mapper exposed in the public package, so callers can pass field mappers as lambdas.
 */
package com.atlassian.sentry;

import com.atlassian.sentry.impl.JsonScrubber;
import com.google.gson.JsonElement;

@FunctionalInterface
public interface SentryJsonElementMapper extends JsonScrubber.Mapper {

    @Override
    JsonElement map(JsonElement jsonElement);
}
