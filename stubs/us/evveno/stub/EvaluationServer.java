package us.evveno.stub;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the app's own server, which can't be had: it takes the feedback and error reports
 * that feedback.FeedbackSender and task.SendReportTask post (base_url + "feedback" and "report",
 * multipart forms) and keeps each one, readable through received(). As the licence server and the
 * store's licensing service (base_url + "lc/...") it refuses every request. It listens on this
 * machine only.
 */
public class EvaluationServer {
    private static HttpServer server;

    /**
     * One report as received: where it was posted ("feedback" or "report"), its text fields and
     * its files (the screenshot), by field name.
     */
    public static class Report {
        public final String kind;
        public final Map<String, String> fields = new LinkedHashMap<String, String>();
        public final Map<String, byte[]> files = new LinkedHashMap<String, byte[]>();

        Report(String kind) {
            this.kind = kind;
        }
    }

    private static final List<Report> received = Collections.synchronizedList(new ArrayList<Report>());

    public static List<Report> received() {
        return received;
    }

    /**
     * Starts the server on the loopback port, once per process.
     */
    public static synchronized void start(int port) throws IOException {
        if (server != null) {
            return;
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        for (final String kind : new String[] { "feedback", "report" }) {
            server.createContext("/" + kind, exchange -> {
                Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)")
                        .matcher(String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type")));
                int status = 400;
                if ("POST".equals(exchange.getRequestMethod()) && boundary.find()) {
                    received.add(parseMultipart(kind, readAll(exchange.getRequestBody()), boundary.group(1)));
                    status = 200;
                }
                exchange.sendResponseHeaders(status, -1);
                exchange.close();
            });
        }
        // The licence server and the store's licensing service (base_url + "lc/user", "lc/check")
        // always refuse: 403 Forbidden, whatever is asked.
        server.createContext("/lc/", exchange -> {
            readAll(exchange.getRequestBody());
            exchange.sendResponseHeaders(403, -1);
            exchange.close();
        });
        server.start();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /**
     * Splits a multipart/form-data body at its boundary lines; each part's headers name the field
     * (and a file name for a file part), a blank line ends them and the rest up to the next
     * boundary is the value.
     */
    static Report parseMultipart(String kind, byte[] body, String boundary) {
        Report report = new Report(kind);
        String text = new String(body, StandardCharsets.ISO_8859_1);
        String delimiter = "--" + boundary;
        for (String part : text.split(Pattern.quote(delimiter))) {
            int headersEnd = part.indexOf("\r\n\r\n");
            if (headersEnd < 0) {
                continue;
            }
            String headers = part.substring(0, headersEnd);
            String value = part.substring(headersEnd + 4, part.length() - (part.endsWith("\r\n") ? 2 : 0));
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
            if (!name.find()) {
                continue;
            }
            if (headers.contains("filename=")) {
                report.files.put(name.group(1), value.getBytes(StandardCharsets.ISO_8859_1));
            } else {
                report.fields.put(name.group(1), new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            }
        }
        return report;
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }
}
