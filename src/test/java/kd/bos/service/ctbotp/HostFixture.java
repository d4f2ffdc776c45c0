/*
 * Starts one shared host on a free local port the first time it is needed, and gives tests small
 * helpers around it: JSON POST and GET requests, parsed /kapi answers, and builders for rule,
 * field-map and link-set data. Every request helper goes through baseUrl, so the first call in a
 * JVM starts the host and later calls reuse it. rule calls baseUrl before it reads the tenant and
 * account system properties. linkSet saves straight through SaveServiceHelper instead of going
 * over HTTP.
 */
package kd.bos.service.ctbotp;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.host.Host;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Starts one host per test JVM (src/test/resources/test-host.properties) and calls it over HTTP. */
public final class HostFixture {

    /**
     * Null until the first baseUrl call and only written inside the synchronized baseUrl, so at
     * most one host starts per JVM.
     */
    private static Host host;
    /**
     * One HttpClient shared by every request; send is its only user.
     */
    private static final HttpClient CLIENT = HttpClient.newHttpClient();

    private HostFixture() {
    }

    public static synchronized String baseUrl() {
        if (host == null) {
            // Port 0 makes the operating system pick a free port, and try-with-resources closes
            // the socket before Host.start, so the port is free again when the host binds it.
            try (ServerSocket socket = new ServerSocket(0)) {
                // Set as a system property before Host.start, so the start sees the chosen port.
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
        // The URL uses the port the host reports, on the loopback address.
        return "http://127.0.0.1:" + host.getPort();
    }

    /** POSTs the body (a JSON text, or an object written as JSON) and returns the answer text. */
    public static String post(String path, Object body) {
        // A String is sent unchanged, so ready JSON or an empty string ("") is not quoted a second
        // time; any other object is written out by fastjson.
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

    /** A rule (named by its id) from sourceEntity to targetEntity on this host's tenant: entryentity to entryentity, one to one. */
    public static JSONObject rule(String id, String sourceEntity, String targetEntity) {
        // Called only so that the host has started before the system properties on the next lines
        // are read.
        baseUrl();
        String tenant = System.getProperty("ctbotp.tenant.code");
        String account = System.getProperty("ctbotp.account.id");
        // Map.of takes at most ten pairs and rejects null values. That is why exactly these ten go
        // in here, why an unset tenant or account property throws, and why the HashMap copy is
        // needed to make the JSONObject writable for the put that follows.
        JSONObject rule = new JSONObject(new HashMap<>(Map.of("id", id, "name", id, "sourceEntityNumber", sourceEntity,
                "targetEntityNumber", targetEntity, "sourceTenant", tenant, "sourceDataCenter", account, "targetTenant", tenant,
                "targetDataCenter", account, "syncType", "0", "ctGroupByPolicy", Map.of("ctGroupByMode2", "OneToOne"))));
        rule.put("ctLinkEntityPolicy", Map.of("sourceEntryKey", "entryentity", "targetEntryKey", "entryentity",
                "targetEntityKeys", "billhead|entryentity"));
        return rule;
    }

    /** A field map item of a rule; typeSimpleName is a class of kd.bos.entity.property. */
    public static JSONObject field(String key, String typeSimpleName, String sourceKey, String targetEntityKeys) {
        JSONObject field = new JSONObject();
        field.put("targetFieldKey", key);
        field.put("targetFieldType", "kd.bos.entity.property." + typeSimpleName);
        field.put("targetEntityKeys", targetEntityKeys);
        field.put("sourceFieldKey", sourceKey);
        return field;
    }

    /** Posts the rule to /ctbotp/syncRule and asserts it was saved. */
    public static void syncRule(JSONObject rule) {
        // The rule goes in as data, with its id and name repeated at the top level of the request.
        JSONObject synced = postApi("/ctbotp/syncRule", Map.of("id", rule.get("id"), "name", rule.get("name"), "data", rule));
        assertTrue(synced.getBooleanValue("status"), synced.toJSONString());
    }

    /** Saves a ct_botp_linkset row: link entry entryentity_lk under entryentity, no write-back snapshot table when wbSnapTable is null. */
    public static void linkSet(long id, String entityNumber, String trackerTable, String wbSnapTable) {
        DynamicObject linkSet = new DynamicObject(EntityMetadataCache.getDataEntityType("ct_botp_linkset"));
        linkSet.set("id", id);
        linkSet.set("entitynumber", entityNumber);
        JSONObject data = new JSONObject(new HashMap<>(Map.of("ctTrackerTable", trackerTable,
                "items", List.of(Map.of("ctParentEntityKey", "entryentity", "ctLinkEntityKey", "entryentity_lk")))));
        // Put separately because Map.of rejects null. A null stays in the object, and fastjson's
        // default toJSONString leaves null keys out of the saved text.
        data.put("ctWbSnapTable", wbSnapTable);
        linkSet.set("data", data.toJSONString());
        SaveServiceHelper.save(new DynamicObject[]{linkSet});
    }

    private static String send(HttpRequest request) {
        try {
            return CLIENT.send(request, HttpResponse.BodyHandlers.ofString()).body();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        } catch (InterruptedException e) {
            // Restores the interrupt flag before wrapping the exception in an unchecked one.
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        }
    }
}
