// Stand-in for the platform class of the same name (the host is not part of this module).
package kd.bos.servicehelper.ctsy;

import java.io.IOException;
import java.net.InetAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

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

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Calls an API of another tenant: the tenant (tenant id and account id) is looked up in the
 * tenant table "ctsy_tenant", and the call goes to {@code <serverip>:<serverport><web_app>/kapi/<url>}.
 * The target tenant and account travel in the headers "tenantid" and "accountid". Only loopback
 * addresses are reached. The answer is the response body as it came.
 */
public class CtsyApiDispatchServiceHelper {

    private static final String TENANT_ENTITY = "ctsy_tenant";
    private static final int TIMEOUT = 120000;

    public static String get(String tenantId, String accountId, String url, Map<String, Object> params) {
        try {
            URIBuilder builder = new URIBuilder(apiUrl(tenantId, accountId, url));
            if (params != null) {
                params.forEach((k, v) -> builder.addParameter(k, v == null ? "" : String.valueOf(v)));
            }
            return execute(new HttpGet(builder.build()), tenantId, accountId);
        } catch (URISyntaxException e) {
            throw new KDBizException("Bad API address for tenant " + tenantId + ": " + e.getMessage());
        }
    }

    public static String post(String tenantId, String accountId, String url, String body) {
        HttpPost post = new HttpPost(apiUrl(tenantId, accountId, url));
        post.setEntity(new StringEntity(body == null ? "" : body, ContentType.APPLICATION_JSON));
        return execute(post, tenantId, accountId);
    }

    private static String apiUrl(String tenantId, String accountId, String url) {
        DynamicObject tenant = BusinessDataServiceHelper.loadSingle(TENANT_ENTITY,
                new QFilter[] {new QFilter("tenantid", "=", tenantId), new QFilter("accountid", "=", accountId)});
        if (tenant == null) {
            throw new KDBizException("Tenant " + tenantId + " (account " + accountId + ") is not in the tenant table.");
        }
        String server = tenant.getString("serverip");
        if (server == null || server.isBlank()) {
            throw new KDBizException("Tenant " + tenantId + " has no server address.");
        }
        StringBuilder address = new StringBuilder(server.trim());
        String port = tenant.getString("serverport");
        if (port != null && !port.isBlank()) {
            address.append(':').append(port.trim());
        }
        String webApp = tenant.getString("web_app");
        if (webApp != null && !webApp.isBlank()) {
            address.append(webApp.trim());
        }
        if (address.charAt(address.length() - 1) != '/') {
            address.append('/');
        }
        address.append("kapi/").append(url.startsWith("/") ? url.substring(1) : url);
        return address.toString();
    }

    private static String execute(HttpRequestBase request, String tenantId, String accountId) {
        URI uri = request.getURI();
        request.setHeader("tenantid", tenantId);
        request.setHeader("accountid", accountId);
        RequestConfig config = RequestConfig.custom().setConnectTimeout(TIMEOUT).setSocketTimeout(TIMEOUT).build();
        request.setConfig(config);
        try {
            // This stub refuses to send the request unless the host resolves to a loopback
            // address, and it throws that refusal before any connection is made. The platform
            // helper, by contrast, calls the target tenant's server at whatever address the tenant
            // table gives.
            if (uri.getHost() == null || !InetAddress.getByName(uri.getHost()).isLoopbackAddress()) {
                throw new KDBizException("Only loopback addresses are called: " + uri);
            }
            try (CloseableHttpClient client = HttpClients.createDefault();
                 CloseableHttpResponse response = client.execute(request)) {
                return response.getEntity() == null ? null
                        : EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            throw new KDBizException("Call to " + uri + " failed: " + e.getMessage());
        }
    }
}
