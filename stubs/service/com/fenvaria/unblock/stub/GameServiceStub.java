// A plain stand-in for the game service and the update service (ServiceClient's MammothService and
// UpdateService), which are not served by any registry here.
package com.fenvaria.unblock.stub;

import com.b12n.common.util.AppVersion;
import com.fenvaria.mammoth.model.CrashReport;
import com.fenvaria.mammoth.model.MammothMimeTypes;
import com.fenvaria.mammoth.model.MammothServiceLocations;
import com.fenvaria.mammoth.model.UpdateResponse;
import com.fenvaria.unblock.ServiceCrashReportSender;
import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.GZIPInputStream;

import lombok.Getter;

/**
 * A local HTTP server on 127.0.0.1: POST /crashreport keeps the reports whose signature checks out
 * with the given key (403 otherwise), POST /update answers the given UpdateResponse, and
 * GET /unblock/expansion/BUNDLE.json.gz serves that file from the bundle folder (404 when absent).
 */
public class GameServiceStub {
    private static final String EXPANSION_PATH = "/unblock/expansion/";

    private final HttpServer server;
    private final String hmacKey;
    private final UpdateResponse update;
    private final File bundleDir;
    private final Gson gson = new Gson();
    /** The crash reports accepted, oldest first. */
    @Getter
    private final List<CrashReport> crashReports = new CopyOnWriteArrayList<>();

    public GameServiceStub(int port, String hmacKey, UpdateResponse update, File bundleDir) throws IOException {
        this.hmacKey = hmacKey;
        this.update = update;
        this.bundleDir = bundleDir;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext(MammothServiceLocations.CRASH_REPORT_PATH, this::crashReport);
        server.createContext(MammothServiceLocations.UPDATE_PATH, this::update);
        server.createContext(EXPANSION_PATH, this::bundle);
    }

    /** Arguments: port (0 for any), HMAC key, update version name (e.g. 1.0.600), [bundle folder]. */
    public static void main(String[] args) throws IOException {
        if (args.length < 3) {
            System.err.println("Arguments: port hmacKey updateVersionName [bundleDir]");
            System.exit(2);
        }
        // The version code is the build number, as in the manifest (1.0.514 has code 514).
        UpdateResponse update = new UpdateResponse(args[2], AppVersion.fromString(args[2]).getBuildNumber());
        GameServiceStub stub = new GameServiceStub(Integer.parseInt(args[0]), args[1], update,
                new File(args.length > 3 ? args[3] : "stubs/service/bundles"));
        stub.start();
        System.out.println("Game service stand-in on http://127.0.0.1:" + stub.getPort());
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    private void crashReport(HttpExchange exchange) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        if (MammothMimeTypes.MIME_TYPE_JSON_GZ.equals(exchange.getRequestHeaders().getFirst("Content-Type"))) {
            // Four bytes of uncompressed length (little-endian), then the gzip stream.
            body = new GZIPInputStream(new ByteArrayInputStream(body, 4, body.length - 4)).readAllBytes();
        }
        boolean valid;
        CrashReport report = null;
        try {
            report = gson.fromJson(new String(body, StandardCharsets.UTF_8), CrashReport.class);
            valid = ServiceCrashReportSender.sign(report, hmacKey).equals(report.getSignature());
        } catch (RuntimeException e) {
            valid = false;
        }
        if (valid) {
            crashReports.add(report);
        }
        answer(exchange, valid ? 200 : 403, MammothMimeTypes.MIME_TYPE_JSON, valid ? "{}" : "{\"error\":\"bad signature\"}");
    }

    private void update(HttpExchange exchange) throws IOException {
        answer(exchange, 200, MammothMimeTypes.MIME_TYPE_JSON, gson.toJson(update));
    }

    private void bundle(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring(EXPANSION_PATH.length());
        File file = new File(bundleDir, name);
        if (name.matches("\\w+\\.json\\.gz") && file.isFile()) {
            answer(exchange, 200, "application/gzip", Files.readAllBytes(file.toPath()));
        } else {
            answer(exchange, 404, "text/plain", "No such bundle: " + name);
        }
    }

    private static void answer(HttpExchange exchange, int code, String contentType, String body) throws IOException {
        answer(exchange, code, contentType, body.getBytes(StandardCharsets.UTF_8));
    }

    /** Sends the body with its Content-Length; ServiceClient checks the type of API answers. */
    private static void answer(HttpExchange exchange, int code, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
