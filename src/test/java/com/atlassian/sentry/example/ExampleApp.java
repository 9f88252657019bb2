package com.atlassian.sentry.example;

import com.atlassian.sentry.MicrosSentryConfig;
import com.google.gson.JsonPrimitive;

import io.sentry.Sentry;

import java.util.Map;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;

/**
 * Not a test: an app that uses the library, run from the README against the Sentry stand-in in
 * stubs/. It captures one exception, flushes and exits.
 */
@SpringBootApplication
public class ExampleApp {

    public static void main(final String[] args) {
        final SpringApplication application = new SpringApplication(ExampleApp.class);
        application.setDefaultProperties(Map.of("sentry.dsn", "http://public@localhost:8765/1"));
        try (ConfigurableApplicationContext context = application.run(args)) {
            Sentry.withScope(scope -> {
                scope.setExtra("order_id", "ORD-2026-48151");
                scope.setExtra("customer_email", "alice@example.com");
                Sentry.captureException(new IllegalStateException("Payment declined for alice@example.com"));
            });
            Sentry.flush(5000);
        }
    }

    /**
     * Keeps the order id's prefix only, and prints how each event was processed.
     */
    @Bean
    MicrosSentryConfig.Customizer orderIdCustomizer() {
        return config -> {
            config.allowJsonField(".extra.order_id", orderId -> new JsonPrimitive(orderId.getAsString().substring(0, 3) + "-***"));
            config.setEventProcessedRecorder(processed -> System.out.println(
                    "Sentry event processed in " + processed.getDuration().toMillis() + " ms, success=" + processed.isSuccess()));
        };
    }
}
