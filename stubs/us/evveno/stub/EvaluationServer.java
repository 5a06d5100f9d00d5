package us.evveno.stub;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import us.evveno.expr.CalcContext;
import us.evveno.expr.Node;
import us.evveno.graph.DisplayOptions;
import us.evveno.mathml.FormatterFactory;
import us.evveno.parser.Parser;
import us.evveno.piecewise.MathService;

/**
 * Stand-in for the app's own evaluation server (base_url + "calc?..."), which can't be had: it
 * evaluates the request's lines (the e values, in order, each in the context the earlier ones
 * leave) with this app's engine and answers one formatted result a line, MathML for f=mathml. A
 * line that fails answers its error. It also takes the feedback and error reports that
 * feedback.FeedbackSender and task.SendReportTask post (base_url + "feedback" and "report",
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
        server.createContext("/calc", exchange -> {
            byte[] body = evaluate(exchange.getRequestURI().getRawQuery()).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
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

    static String evaluate(String query) throws UnsupportedEncodingException {
        DisplayOptions settings = new DisplayOptions(DisplayOptions.OutputFormat.TEXT);
        List<String> lines = new ArrayList<String>();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
            switch (name) {
                case "f": if ("mathml".equals(value)) settings = copyFormat(settings, DisplayOptions.OutputFormat.MATHML); break;
                case "nf": settings.setNumberFormat(DisplayOptions.NumberFormat2.fromCode(value)); break;
                case "tm": settings.setAngleUnit(DisplayOptions.AngleUnit.fromCode(value)); break;
                case "pm": settings.setGrouping(DisplayOptions.Toggle.valueOf(value)); break;
                case "pw": settings.setSign(DisplayOptions.Sign.valueOf(value)); break;
                case "ds": settings.setCaption(value); break;
                case "gs": settings.setTitle(value); break;
                case "rm": settings.setRounding(DisplayOptions.Rounding.valueOf(value)); break;
                case "rd": settings.setPadding(Integer.parseInt(value)); break;
                case "rp": settings.setFontSize(Integer.parseInt(value)); break;
                case "e": lines.add(value); break;
                default: break;
            }
        }
        MathService service = new MathService(settings);
        CalcContext context = new CalcContext();
        StringBuilder answer = new StringBuilder();
        for (String line : lines) {
            try {
                CalcContext next = context.copy();
                Parser parser = new Parser(next, settings);
                Node parsed = service.evaluateStringWith(line, parser);
                Node result = parser.attachLabel(service.formatResult(parsed, parser, next));
                answer.append(FormatterFactory.create(settings).format(result));
                context = next;
            } catch (RuntimeException e) {
                answer.append("error: ").append(e.getMessage());
            }
            answer.append('\n');
        }
        return answer.toString();
    }

    private static DisplayOptions copyFormat(DisplayOptions settings, DisplayOptions.OutputFormat format) {
        DisplayOptions copy = new DisplayOptions(format);
        copy.setNumberFormat(settings.getNumberFormat());
        copy.setAngleUnit(settings.getAngleUnit());
        return copy;
    }
}
