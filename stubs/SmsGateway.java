// Stand-in for the Aliyun SMS service, which cannot be reached here. Not the real service:
// it sends no SMS, it writes each message to an outbox file instead.
// Run: java stubs/SmsGateway.java <port> <outbox-file>
// The SDK in SmsHolder reaches it as its HTTP proxy (HTTP_PROXY=http://127.0.0.1:<port>): it sends
// POST http://dysmsapi.aliyuncs.com/?PhoneNumbers=..&SignName=..&TemplateCode=..&TemplateParam=..
// and reads back JSON with "Code". One outbox line per phone: phone, sign, template code, params.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class SmsGateway {

    private static Path outbox;

    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("usage: java stubs/SmsGateway.java <port> <outbox-file>");
            System.exit(2);
        }
        outbox = Paths.get(args[1]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", SmsGateway::handle);
        server.start();
        System.out.println("SMS stand-in listening on 127.0.0.1:" + args[0] + ", outbox " + outbox.toAbsolutePath());
    }

    private static synchronized void handle(HttpExchange exchange) throws IOException {
        exchange.getRequestBody().readAllBytes();
        Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
        String phones = params.get("PhoneNumbers");
        String sign = params.get("SignName");
        String template = params.get("TemplateCode");
        String requestId = UUID.randomUUID().toString();
        String body;
        // Only these three parameters are checked, and any sign name or template code is accepted.
        // The Aliyun service also verifies the request signature and AccessKey, and it rejects
        // signs or templates that have not been approved.
        if (isEmpty(phones) || isEmpty(sign) || isEmpty(template)) {
            String missing = isEmpty(phones) ? "PhoneNumbers" : isEmpty(sign) ? "SignName" : "TemplateCode";
            body = "{\"Code\":\"isv.MISSING_PARAMETERS\",\"Message\":\"" + missing + " is mandatory for this action.\",\"RequestId\":\"" + requestId + "\"}";
        } else {
            StringBuilder lines = new StringBuilder();
            for (String phone : phones.split(",")) {
                lines.append(phone.trim()).append('\t').append(sign).append('\t').append(template).append('\t')
                        .append(params.getOrDefault("TemplateParam", "")).append('\n');
            }
            Files.write(outbox, lines.toString().getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            body = "{\"Code\":\"OK\",\"Message\":\"OK\",\"BizId\":\"" + System.nanoTime() + "\",\"RequestId\":\"" + requestId + "\"}";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> parse(String query) {
        Map<String, String> params = new HashMap<>();
        if (query == null) {
            return params;
        }
        for (String pair : query.split("&")) {
            int index = pair.indexOf('=');
            String key = index < 0 ? pair : pair.substring(0, index);
            String value = index < 0 ? "" : pair.substring(index + 1);
            params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return params;
    }

    private static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
