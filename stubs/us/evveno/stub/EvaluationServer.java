package us.evveno.stub;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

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
 * line that fails answers its error. It listens on this machine only.
 */
public class EvaluationServer {
    private static HttpServer server;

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
        server.start();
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
