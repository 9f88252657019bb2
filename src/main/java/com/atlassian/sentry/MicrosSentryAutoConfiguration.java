/*
 * Spring configuration that wires the Sentry event pipeline, active only when the property
 * sentry.dsn is set. Every MicrosSentryConfig.Customizer bean fills one shared
 * SentryCustomizableConfig, which supplies an extra enabled flag, a processed-event recorder and
 * extra allowed JSON fields. The processor bean lets events through only when both the
 * SentryEnabled check and that flag are true. It then stamps each event and passes it to a JSON
 * allow-list scrubber built from Sentry's own fields plus the customizers' fields.
 */
package com.atlassian.sentry;

import com.atlassian.sentry.impl.JsonScrubber;
import com.atlassian.sentry.impl.MicrosSentryEventProcessor;
import com.atlassian.sentry.impl.SentryCustomizableConfig;
import com.atlassian.sentry.impl.SentryEventJsonScrubber;

import io.sentry.SentryOptions;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
@ConditionalOnProperty("sentry.dsn")
public class MicrosSentryAutoConfiguration {

    @Bean
    public SentryEnabled sentryEnabledByDefault(@Value("${micros.sentry.enabled:#{null}}") final Optional<Boolean> enabledInConfig) {
        return new SentryEnabled(enabledInConfig);
    }

    @Bean
    public SentryCustomizableConfig sentryCustomizableConfig(final List<MicrosSentryConfig.Customizer> customizers) {
        final SentryCustomizableConfig config = new SentryCustomizableConfig();
        // Customizers run in list order against the same object, so a later setEnabledFlag or
        // setEventProcessedRecorder call replaces an earlier one.
        customizers.forEach(customizer -> customizer.customize(config));
        return config;
    }

    @Bean
    public MicrosSentryEventProcessor microsSentryEventProcessor(final SentryEnabled sentryEnabled, final SentryCustomizableConfig config, final SentryEventScrubber sentryEventScrubber) {
        return new MicrosSentryEventProcessor(
                System.getenv(),
                Arrays.asList(sentryEnabled::isEnabled, config.getEnabledFlag()),
                Collections.singletonList(config.getEventProcessedRecorder()),
                sentryEventScrubber);
    }

    @Bean
    public SentryEventScrubber sentryEventScrubber(final SentryOptions sentryOptions, final SentryCustomizableConfig config) {
        // Sentry defaults are registered first, so a customizer entry for the same path replaces
        // the built-in mapper.
        return new SentryEventJsonScrubber(sentryOptions, new JsonScrubber())
                .allowSentryFields()
                .allowFields(config.getExtraAllowedJsonFields());
    }

    public static class SentryEnabled {
        private final Optional<Boolean> enabledInConfig;

        public SentryEnabled(final Optional<Boolean> enabledInConfig) {
            this.enabledInConfig = enabledInConfig;
        }

        public boolean isEnabled() {
            // orElse evaluates its argument eagerly, so the environment is read on every call even
            // when the property is set.
            return enabledInConfig.orElse(isEnabledByDefault());
        }

        public boolean isEnabledByDefault() {
            return isEnabledByDefault(System.getenv());
        }

        static boolean isEnabledByDefault(final Map<String, String> env) {
            final String microsEnv = env.get("MICROS_ENV");
            final boolean isOutsideOfMicros = microsEnv == null;
            // Example: MICROS_ENV absent gives false, "local" gives false, and any other value
            // such as "prod" gives true.
            return !isOutsideOfMicros && !microsEnv.equals("local");
        }
    }
}
