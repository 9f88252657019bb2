/*
 * Checks that JsonScrubber keeps values only at allowed paths and replaces every other value
 * according to its type, and that malformed JSON throws a parse exception.
 */
package com.atlassian.sentry.impl;

import com.google.gson.JsonParseException;

import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

class JsonScrubberTest {

    @Test
    void keepsOnlyExactlyAllowedLeavesAndRedactsTheRestByType() {
        final JsonScrubber scrubber = new JsonScrubber()
                .allow(".a[].b")
                .allow(".o")
                .allow(".n");

        final String scrubbed = scrubber.scrub("{\"a\":[{\"b\":\"x\",\"bb\":\"y\"},{\"b\":2}],"
                + "\"o\":{\"s\":\"z\"},\"n\":7,\"s\":\"secret\",\"i\":5,\"t\":true,\"l\":[\"q\",[1],null]}");

        // Allowing ".o" keeps nothing beneath it: .o.s is still redacted. ".a[].b" matches b in
        // every array element. Other strings become "Redacted", numbers 0 and booleans false,
        // while null stays null.
        assertThat(scrubbed).isEqualTo("{\"a\":[{\"b\":\"x\",\"bb\":\"Redacted\"},{\"b\":2}],"
                + "\"o\":{\"s\":\"Redacted\"},\"n\":7,\"s\":\"Redacted\",\"i\":0,\"t\":false,\"l\":[\"Redacted\",[0],null]}");
    }

    @Test
    void invalidJsonThrows() {
        assertThatThrownBy(() -> new JsonScrubber().scrub("{\"a\":")).isInstanceOf(JsonParseException.class);
    }
}
