// Stand-in for the platform class of the same name (the host is not part of this module).
package kd.bos.util;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

import com.alibaba.fastjson.JSON;

/** Plain HTTP calls; only addresses on this machine (loopback) are reached. */
public class HttpClientUtils {

    private static final int DEFAULT_TIMEOUT = 30000;

    public static HttpClient wrapperHttpClient(int connectionTimeout, int readTimeout) {
        return client(connectionTimeout, readTimeout);
    }

    public static String get(String url, Map<String, String> header, Map<String, Object> params,
                             int connectionTimeout, int readTimeout) throws IOException {
        URI uri;
        try {
            URIBuilder builder = new URIBuilder(url);
            if (params != null) {
                params.forEach((k, v) -> builder.addParameter(k, v == null ? "" : String.valueOf(v)));
            }
            uri = builder.build();
        } catch (URISyntaxException e) {
            throw new IOException(e);
        }
        HttpGet get = new HttpGet(uri);
        return execute(get, header, connectionTimeout, readTimeout);
    }

    public static String postjson(String url, Map<String, String> header, String body,
                                  int connectionTimeout, int readTimeout) throws IOException {
        HttpPost post = new HttpPost(url);
        post.setEntity(new StringEntity(body == null ? "" : body, ContentType.APPLICATION_JSON));
        return execute(post, header, connectionTimeout, readTimeout);
    }

    public static String postAppJson(String url, Map<String, String> header, Map<String, Object> body) throws IOException {
        return postjson(url, header, JSON.toJSONString(body), DEFAULT_TIMEOUT, DEFAULT_TIMEOUT);
    }

    private static String execute(HttpRequestBase request, Map<String, String> header,
                                  int connectionTimeout, int readTimeout) throws IOException {
        checkLoopback(request.getURI());
        if (header != null) {
            header.forEach(request::setHeader);
        }
        try (CloseableHttpClient client = client(connectionTimeout, readTimeout);
             CloseableHttpResponse response = client.execute(request)) {
            return response.getEntity() == null ? null
                    : EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
        }
    }

    private static void checkLoopback(URI uri) throws IOException {
        String host = uri.getHost() == null ? "" : uri.getHost().replaceAll("^\\[|\\]$", "");
        boolean loopback = "localhost".equalsIgnoreCase(host) || host.matches("127(\\.\\d{1,3}){3}") || "::1".equals(host);
        if (!loopback) {
            throw new IOException("only loopback addresses are reached from here: " + uri);
        }
    }

    private static CloseableHttpClient client(int connectionTimeout, int readTimeout) {
        RequestConfig config = RequestConfig.custom()
                .setConnectTimeout(connectionTimeout > 0 ? connectionTimeout : DEFAULT_TIMEOUT)
                .setSocketTimeout(readTimeout > 0 ? readTimeout : DEFAULT_TIMEOUT)
                .build();
        return HttpClients.custom().setDefaultRequestConfig(config).build();
    }
}
