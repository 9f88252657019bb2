// Stands in for the Sentry server, which can't be had here: it receives the envelopes that the
// Sentry SDK sends and prints each event item's JSON on a line of its own. Run it without a
// build: java stubs/SentryServer.java 8765

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

public class SentryServer {
    private static final Pattern ENVELOPE_PATH = Pattern.compile("/api/[^/]+/envelope/?");
    private static final Pattern ITEM_TYPE = Pattern.compile("\"type\"\\s*:\\s*\"([^\"]*)\"");
    private static final Pattern ITEM_LENGTH = Pattern.compile("\"length\"\\s*:\\s*(\\d+)");

    public static void main(final String[] args) throws IOException {
        final int port = Integer.parseInt(args[0]);
        final HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/api/", SentryServer::receive);
        server.start();
        System.out.println("Sentry stand-in listening on http://localhost:" + port);
    }

    private static void receive(final HttpExchange exchange) throws IOException {
        final boolean isEnvelope = exchange.getRequestMethod().equals("POST")
                && ENVELOPE_PATH.matcher(exchange.getRequestURI().getPath()).matches();
        if (isEnvelope) {
            InputStream body = exchange.getRequestBody();
            if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
                body = new GZIPInputStream(body);
            }
            printEvents(body.readAllBytes());
        }
        exchange.sendResponseHeaders(isEnvelope ? 200 : 404, -1);
        exchange.close();
    }

    /**
     * An envelope is a header line, then items: a header line, a payload of "length" bytes or up
     * to the next newline when there is no length, and a newline.
     */
    private static void printEvents(final byte[] envelope) throws IOException {
        final ByteArrayInputStream in = new ByteArrayInputStream(envelope);
        readLine(in);
        while (in.available() > 0) {
            final String itemHeader = readLine(in);
            if (itemHeader.isBlank()) {
                continue;
            }
            final Matcher length = ITEM_LENGTH.matcher(itemHeader);
            final String payload = length.find()
                    ? new String(in.readNBytes(Integer.parseInt(length.group(1))), StandardCharsets.UTF_8)
                    : readLine(in);
            final Matcher type = ITEM_TYPE.matcher(itemHeader);
            if (type.find() && type.group(1).equals("event")) {
                System.out.println(payload);
            }
        }
    }

    private static String readLine(final ByteArrayInputStream in) {
        final ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1 && b != '\n') {
            line.write(b);
        }
        return line.toString(StandardCharsets.UTF_8);
    }
}
