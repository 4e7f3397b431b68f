// A stand-in for the scan server, which can't be had here: it checks and stores what UploadClient
// sends, as the real server would. Start: java stubs/ScanServerStub.java PORT TOKEN DIR

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.zip.GZIPOutputStream;

public final class ScanServerStub {

    public static void main(String[] args) throws Exception {
        String token = args[1];
        Path store = Path.of(args[2]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            byte[] body = exchange.getRequestBody().readAllBytes();
            String sha512 = HexFormat.of().formatHex(sha512(body));
            int code = 200;
            String answer;
            if (!"POST".equals(exchange.getRequestMethod())) {
                code = 405;
                answer = "Only uploads are accepted";
            } else if (!token.equals(exchange.getRequestHeaders().getFirst("X-Upload-Token"))) {
                code = 403;
                answer = "Invalid upload token";
            } else if (!sha512.equalsIgnoreCase(exchange.getRequestHeaders().getFirst("X-Payload-SHA512"))) {
                code = 400;
                answer = "Payload does not match its SHA-512";
            } else {
                String id = sha512.substring(0, 20);
                try {
                    Files.write(store.resolve(id), body);
                    answer = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/s/" + id;
                } catch (IOException e) {
                    code = 500;
                    answer = "Couldn't store the upload: " + e;
                }
            }
            System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + body.length + " bytes -> " + code + " " + answer);
            respond(exchange, code, answer);
        });
        server.start();
        System.out.println("Scan server stand-in listening on http://127.0.0.1:" + server.getAddress().getPort());
    }

    private static void respond(HttpExchange exchange, int code, String answer) throws IOException {
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        String accepted = exchange.getRequestHeaders().getFirst("Accept-Encoding");
        if (accepted != null && accepted.contains("gzip")) {
            ByteArrayOutputStream zipped = new ByteArrayOutputStream();
            try (OutputStream gzip = new GZIPOutputStream(zipped)) {
                gzip.write(bytes);
            }
            bytes = zipped.toByteArray();
            exchange.getResponseHeaders().set("Content-Encoding", "gzip");
        }
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static byte[] sha512(byte[] bytes) {
        try {
            return MessageDigest.getInstance("SHA-512").digest(bytes);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
