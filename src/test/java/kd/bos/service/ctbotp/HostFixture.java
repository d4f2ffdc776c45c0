package kd.bos.service.ctbotp;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Host;

/** Starts one host per test JVM (src/test/resources/test-host.properties) and calls it over HTTP. */
public final class HostFixture {

    private static Host host;
    private static final HttpClient CLIENT = HttpClient.newHttpClient();

    private HostFixture() {
    }

    public static synchronized String baseUrl() {
        if (host == null) {
            try (ServerSocket socket = new ServerSocket(0)) {
                System.setProperty("ctbotp.port", String.valueOf(socket.getLocalPort()));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            try {
                host = Host.start("src/test/resources/test-host.properties");
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return "http://127.0.0.1:" + host.getPort();
    }

    /** POSTs the body (a JSON text, or an object written as JSON) and returns the answer text. */
    public static String post(String path, Object body) {
        String text = body instanceof String ? (String) body : JSON.toJSONString(body);
        return send(HttpRequest.newBuilder(URI.create(baseUrl() + path))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(text)).build());
    }

    public static String get(String path) {
        return send(HttpRequest.newBuilder(URI.create(baseUrl() + path)).GET().build());
    }

    /** The answer of a /kapi call, parsed. */
    public static JSONObject postApi(String path, Object body) {
        return JSON.parseObject(post("/kapi" + path, body));
    }

    public static JSONObject getApi(String path) {
        return JSON.parseObject(get("/kapi" + path));
    }

    private static String send(HttpRequest request) {
        try {
            return CLIENT.send(request, HttpResponse.BodyHandlers.ofString()).body();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        }
    }
}
