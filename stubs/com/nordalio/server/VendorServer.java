/*
 * STAND-IN for the vendor's server, which can't be had here: the email service the app sends its
 * database through, and the firmware update channels. A small HTTP server on this machine (the JDK's
 * com.sun.net.httpserver). It keeps each email it is sent as a file in its outbox folder and answers
 * 200; it serves the firmware channels and images from a folder. The app finds it through the system
 * property "ugi.server" (UgiServer). Run it for the app with:
 *   java -cp target/classes com.nordalio.server.VendorServer 8099 target/outbox stubs/firmware
 */
package com.nordalio.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

public class VendorServer {

    private final HttpServer server;
    private final File outbox;
    private final File firmware;

    /** Starts on the loopback port (0: a free one), keeping emails in outbox and serving firmware from its folder. */
    public VendorServer(int port, File outbox, File firmware) throws IOException {
        this.outbox = outbox;
        this.firmware = firmware;
        outbox.mkdirs();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/misc/emailNoUser", this::email);
        server.createContext("/firmware/", this::firmware);
        server.start();
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> parameters = new HashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                int equals = pair.indexOf('=');
                if (equals > 0) {
                    parameters.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return parameters;
    }

    private static void answer(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        return bytes.toByteArray();
    }

    /** POST /misc/emailNoUser?address=..&subject=..: the body is the mail's text. */
    private void email(HttpExchange exchange) throws IOException {
        Map<String, String> parameters = query(exchange);
        String address = parameters.get("address");
        if (!exchange.getRequestMethod().equals("POST") || address == null || address.isEmpty()) {
            answer(exchange, 400, "address required".getBytes(StandardCharsets.UTF_8));
            return;
        }
        byte[] body = readAll(exchange.getRequestBody());
        String mail = "To: " + address + "\nSubject: " + parameters.get("subject") + "\n\n"
                + new String(body, StandardCharsets.UTF_8);
        synchronized (this) {
            File file = new File(outbox, System.currentTimeMillis() + "-" + outbox.list().length + ".txt");
            Files.write(file.toPath(), mail.getBytes(StandardCharsets.UTF_8));
        }
        answer(exchange, 200, "{}".getBytes(StandardCharsets.UTF_8));
    }

    /** GET /firmware/<path>: the file at that path in the firmware folder. */
    private void firmware(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring("/firmware/".length());
        File file = new File(firmware, path).getCanonicalFile();
        if (!file.getPath().startsWith(firmware.getCanonicalPath() + File.separator) || !file.isFile()) {
            answer(exchange, 404, new byte[0]);
            return;
        }
        answer(exchange, 200, Files.readAllBytes(file.toPath()));
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8099;
        File outbox = new File(args.length > 1 ? args[1] : "target/outbox");
        File firmware = new File(args.length > 2 ? args[2] : "stubs/firmware");
        VendorServer server = new VendorServer(port, outbox, firmware);
        System.out.println("vendor server at " + server.getBaseUrl() + ", outbox " + outbox.getAbsolutePath());
    }
}
