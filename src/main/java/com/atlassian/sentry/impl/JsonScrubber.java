/*
 * Redacts every JSON primitive in a document unless its path is on an allow list, in which case a
 * Mapper decides its value. scrub(String) parses the input and walks the tree breadth-first from
 * the root using a queue of NodeToScrub entries. Each primitive leaf is replaced in its parent by
 * the output of the mapper registered for its path, which defaults to REDACT, and the mutated tree
 * is then serialized back. Paths append ".key" for object members and "[]" for array elements, so
 * all elements of one array share a single path. Each outcome is debug-logged under a child logger
 * of ROOT_LOGGER_NAME.
 */
package com.atlassian.sentry.impl;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JsonScrubber {
    public static final String ROOT_LOGGER_NAME = "com.atlassian.sentry.scrubber";
    private static final Logger LOGGER = LoggerFactory.getLogger(JsonScrubber.class);

    private static final Logger ALLOWED_FIELD_LOGGER = LoggerFactory.getLogger(ROOT_LOGGER_NAME + ".allowed");
    private static final Logger REDACTED_FIELD_LOGGER = LoggerFactory.getLogger(ROOT_LOGGER_NAME + ".redacted");
    private static final Logger MAPPED_FIELD_LOGGER = LoggerFactory.getLogger(ROOT_LOGGER_NAME + ".mapped");

    /**
     * Keys are exact paths with no wildcards beyond "[]"; allowing the same path again replaces
     * the earlier mapper.
     */
    private final Map<String, Mapper> allowedPaths = new HashMap<>();

    /**
     * @param allowedPath Json path of the field(s) to be allowed.
     *                    See {@link com.atlassian.sentry.impl.SentryEventJsonScrubber} for details of the expected format
     */
    public JsonScrubber allow(final String allowedPath) {
        allowedPaths.put(allowedPath, Mapper.ALLOW);
        return this;
    }

    /**
     * @param allowedPath Json path of the field(s) to be allowed.
     *                    See {@link com.atlassian.sentry.impl.SentryEventJsonScrubber} for details of the expected format
     * @param mapper      mapper to be applied if the field is present
     */
    public JsonScrubber allow(final String allowedPath, final Mapper mapper) {
        allowedPaths.put(allowedPath, mapper);
        return this;
    }

    public Set<String> getAllowedFields() {
        // This is the map's live key view, so it also reflects allow calls made afterwards.
        return allowedPaths.keySet();
    }

    public String scrub(final String input) {
        final JsonElement root = JsonParser.parseString(input);
        // A top-level primitive has no children and is returned unchanged; JSON nulls anywhere are
        // neither queued nor mapped, so they stay null.
        scrub(NodeToScrub.root(root));
        return new Gson().toJson(root);
    }

    private void scrub(final NodeToScrub root) {
        final LinkedList<NodeToScrub> elementsToScrub = new LinkedList<>(Collections.singletonList(root));

        while (!elementsToScrub.isEmpty()) {
            final NodeToScrub node = elementsToScrub.removeFirst();

            LOGGER.debug("Evaluating: " + node);
            // children() returns a freshly collected list, so replacing values in the parent
            // during this loop does not disturb the iteration.
            for (final NodeToScrub childNode : node.children()) {
                // Objects and arrays are queued and visited later; only primitives are mapped at
                // this point.
                if (childNode.isCollection()) {
                    elementsToScrub.add(childNode);
                } else if (childNode.canBeRedacted()) {
                    final Mapper mapper = getMapper(childNode);
                    node.replaceChild(childNode, mapper);
                }
            }
        }
    }

    private Mapper getMapper(final NodeToScrub childNode) {
        // Example: ".user.email" is not registered, so it gets REDACT and a string value becomes
        // "Redacted".
        return allowedPaths.getOrDefault(childNode.path, Mapper.REDACT);
    }

    private static class NodeToScrub {
        private final JsonElement element;
        private final String path;
        private final Object key;

        static NodeToScrub root(final JsonElement element) {
            // An empty root path makes the top-level member "level" get the path ".level",
            // matching the leading-dot format of registered entries.
            return new NodeToScrub(element, "", "");
        }

        NodeToScrub(final JsonElement element, final String path, final Object key) {
            this.element = element;
            this.path = path;
            this.key = key;
        }

        private boolean isCollection() {
            return element.isJsonArray() || element.isJsonObject();
        }

        public boolean canBeRedacted() {
            return element.isJsonPrimitive();
        }

        public List<NodeToScrub> children() {
            if (element.isJsonArray()) {
                final JsonArray array = element.getAsJsonArray();
                return IntStream.range(0, array.size())
                        .mapToObj(i -> child(i, array.get(i)))
                        .collect(Collectors.toList());
            } else if (element.isJsonObject()) {
                final JsonObject object = element.getAsJsonObject();
                return object.entrySet().stream()
                        .map(e -> child(e.getKey(), e.getValue()))
                        .collect(Collectors.toList());
            } else {
                return Collections.emptyList();
            }
        }

        public void replaceChild(final NodeToScrub childNode, final Mapper mapper) {
            JsonElement newValue;
            try {
                newValue = childNode.mapElement(mapper);
            } catch (final Exception e) {
                LOGGER.warn("Failed to map Sentry JSON element \"" + childNode.path + "\"", e);
                newValue = childNode.mapElement(Mapper.REDACT);
            }

            replaceChild(childNode.key, newValue);
        }

        @Override
        public String toString() {
            return path;
        }

        private NodeToScrub child(final Object childKey, final JsonElement childElement) {
            // Example: element 2 of the array at ".exception.values" gets the path
            // ".exception.values[]". Its member "type" then gets ".exception.values[].type". The
            // raw key (an Integer index or a String name) is kept separately for replaceChild.
            final String childPath = path + (element.isJsonArray() ? "[]" : "." + childKey);
            return new NodeToScrub(childElement, childPath, childKey);
        }

        private void replaceChild(final Object key, final JsonElement replacement) {
            if (this.element.isJsonArray()) {
                // The casts depend on child() storing Integer indexes for array children and
                // String names for object members.
                this.element.getAsJsonArray().set((Integer) key, replacement);
            } else if (this.element.isJsonObject()) {
                this.element.getAsJsonObject().add((String) key, replacement);
            }
        }

        private JsonElement mapElement(final Mapper mapper) {
            final JsonElement newValue = mapper.map(element);
            // The logger is chosen by identity comparison, so a custom mapper is logged as
            // "Mapped" even if it returns its input.
            if (mapper == Mapper.REDACT) {
                REDACTED_FIELD_LOGGER.debug("Redacted " + path + ": " + element);
            } else if (mapper == Mapper.ALLOW) {
                ALLOWED_FIELD_LOGGER.debug("Allowed " + path + ": " + element);
            } else {
                MAPPED_FIELD_LOGGER.debug("Mapped " + path + ": " + element + " -> " + newValue);
            }

            return newValue;
        }
    }

    public interface Mapper {
        Mapper REDACT = jsonElement -> {
            // Replaces string, number and boolean values with safe placeholders.
            // Anything else is returned unchanged.
            if (jsonElement.isJsonPrimitive()) {
                final JsonPrimitive jsonPrimitive = jsonElement.getAsJsonPrimitive();
                if (jsonPrimitive.isString()) {
                    return new JsonPrimitive("Redacted");
                }

                if (jsonPrimitive.isNumber()) {
                    return new JsonPrimitive(0);
                }

                if (jsonPrimitive.isBoolean()) {
                    return new JsonPrimitive(false);
                }
            }

            return jsonElement;
        };

        Mapper ALLOW = jsonElement -> jsonElement;

        JsonElement map(JsonElement jsonElement);
    }
}
