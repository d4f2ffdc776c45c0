// Stand-in for the platform class of the same name (the host is not part of this module).
package kd.bos.host;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.lang.reflect.Type;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.DataEntitySerializer;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageConsumer;
import kd.bos.mq.MessageQueues;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiGetMapping;
import kd.bos.openapi.common.custom.annotation.ApiMapping;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.custom.annotation.ApiRequestBody;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.orm.OrmTable;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * The host program: reads a settings file (java properties, each set as a system property unless
 * the command line already set it: ctbotp.tenant.code, ctbotp.account.id, ctbotp.user.id,
 * ctbotp.org.id, ctbotp.port, ctbotp.db.url, ctbotp.metadata.dirs, ctbotp.seed.file and
 * ctbotp.mq.consumer.&lt;queue&gt;=&lt;consumer class&gt;; blank values are skipped), creates the tables of all entity
 * metadata, stores the seed data ({"&lt;entity&gt;": [rows]}; ${name} in it is replaced by the
 * system property name) and serves HTTP on the loopback address:
 * /kapi/&lt;controller mapping&gt;&lt;method mapping&gt;, /service/&lt;interface&gt;/&lt;method&gt;,
 * /operate/&lt;entity&gt;/&lt;operation&gt;, /bill/&lt;entity&gt;/&lt;id&gt;, the sign-in calls
 * /api/getAppToken.do and /api/login.do, and the attachment download of another tenant.
 * Usage: java kd.bos.host.Host &lt;settings file&gt;
 */
public final class Host {

    private static final Log LOG = LogFactory.getLog(Host.class);
    private static final String CONTROLLER_PACKAGE = "kd/bos/service/ctbotp";
    private static final String ATTACHMENT_PATH = "/openapi/ctbotp/getAttachment";
    private static final long TOKEN_LIFE_MS = 2 * 3600 * 1000L;

    private final Map<String, ApiRoute> apiRoutes = new LinkedHashMap<>();
    private HttpServer server;
    private ExecutorService executor;

    /** A controller method served under /kapi. */
    private static final class ApiRoute {
        final Object controller;
        final Method method;

        ApiRoute(Object controller, Method method) {
            this.controller = controller;
            this.method = method;
        }
    }

    /** A request that cannot be served: answered with this HTTP status and message. */
    private static final class HostError extends RuntimeException {
        final int httpStatus;

        HostError(int httpStatus, String message) {
            super(message);
            this.httpStatus = httpStatus;
        }
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: java kd.bos.host.Host <settings file>");
            System.exit(2);
        }
        Host host = start(args[0]);
        LOG.info("host of tenant " + System.getProperty("ctbotp.tenant.code") + " serves port " + host.getPort());
    }

    /** Reads the settings, boots and starts serving. */
    public static Host start(String settingsFile) throws IOException {
        loadSettings(Paths.get(settingsFile));
        Host host = new Host();
        host.boot();
        host.serve(Integer.parseInt(System.getProperty("ctbotp.port", "8080").trim()));
        return host;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    private static void loadSettings(Path file) throws IOException {
        Properties settings = new Properties();
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            settings.load(reader);
        }
        for (String key : settings.stringPropertyNames()) {
            if (System.getProperty(key) == null && !settings.getProperty(key).isBlank()) {
                System.setProperty(key, settings.getProperty(key).trim());
            }
        }
    }

    private void boot() throws IOException {
        RequestContext.set(RequestContext.fromSystemProperties());
        for (String number : EntityMetadataCache.getEntityNumbers()) {
            OrmTable.of(EntityMetadataCache.getDataEntityType(number));
        }
        String seedFile = System.getProperty("ctbotp.seed.file");
        if (seedFile != null && !seedFile.isBlank()) {
            loadSeed(Paths.get(seedFile));
        }
        for (String key : System.getProperties().stringPropertyNames()) {
            if (key.startsWith("ctbotp.mq.consumer.")) {
                MessageQueues.register(key.substring("ctbotp.mq.consumer.".length()),
                        (MessageConsumer) newInstance(System.getProperty(key).trim()));
            }
        }
        scanControllers();
    }

    private static void loadSeed(Path file) throws IOException {
        String text = new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
        Matcher m = Pattern.compile("\\$\\{([^}]+)}").matcher(text);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            m.appendReplacement(sb, Matcher.quoteReplacement(System.getProperty(m.group(1), "")));
        }
        m.appendTail(sb);
        JSONObject seed = JSON.parseObject(sb.toString(), Feature.OrderedField);
        for (Map.Entry<String, Object> entry : seed.entrySet()) {
            MainEntityType type = EntityMetadataCache.getDataEntityType(entry.getKey());
            List<Object> rows = new ArrayList<>();
            for (Object row : (JSONArray) entry.getValue()) {
                rows.add(DataEntitySerializer.deSerializerFromString(JSON.toJSONString(row), type));
            }
            BusinessDataWriter.save(type, rows.toArray());
            LOG.info("seed: " + rows.size() + " rows of " + entry.getKey());
        }
    }

    private static Object newInstance(String className) {
        try {
            return Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create " + className + ": " + e, e);
        }
    }

    /** Finds the @ApiController classes of the project's packages on the classpath. */
    private void scanControllers() throws IOException {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        List<String> classNames = new ArrayList<>();
        Enumeration<URL> roots = loader.getResources(CONTROLLER_PACKAGE);
        while (roots.hasMoreElements()) {
            URL root = roots.nextElement();
            if ("file".equals(root.getProtocol())) {
                Path dir;
                try {
                    dir = Paths.get(root.toURI());
                } catch (java.net.URISyntaxException e) {
                    throw new IOException(e);
                }
                Path base = dir;
                for (int i = 0; i < CONTROLLER_PACKAGE.split("/").length; i++) {
                    base = base.getParent();
                }
                Path classRoot = base;
                try (Stream<Path> files = Files.walk(dir)) {
                    files.filter(p -> p.toString().endsWith(".class")).forEach(p -> classNames.add(
                            classRoot.relativize(p).toString().replace(File.separatorChar, '/')));
                }
            } else if ("jar".equals(root.getProtocol())) {
                JarFile jar = ((JarURLConnection) root.openConnection()).getJarFile();
                for (Enumeration<JarEntry> e = jar.entries(); e.hasMoreElements();) {
                    String name = e.nextElement().getName();
                    if (name.startsWith(CONTROLLER_PACKAGE + "/") && name.endsWith(".class")) {
                        classNames.add(name);
                    }
                }
            }
        }
        for (String file : classNames) {
            String className = file.substring(0, file.length() - ".class".length()).replace('/', '.');
            Class<?> cls;
            try {
                cls = Class.forName(className, false, loader);
                if (!cls.isAnnotationPresent(ApiController.class)) {
                    continue;
                }
            } catch (Throwable t) {
                continue;
            }
            ApiMapping classMapping = cls.getAnnotation(ApiMapping.class);
            Object controller = newInstance(className);
            for (Method method : cls.getMethods()) {
                String path = method.isAnnotationPresent(ApiPostMapping.class) ? method.getAnnotation(ApiPostMapping.class).value()
                        : method.isAnnotationPresent(ApiGetMapping.class) ? method.getAnnotation(ApiGetMapping.class).value() : null;
                if (path != null) {
                    String route = ("/" + (classMapping == null ? "" : classMapping.value()) + "/" + path).replaceAll("/+", "/");
                    apiRoutes.put(route, new ApiRoute(controller, method));
                }
            }
        }
        LOG.info("api routes: " + apiRoutes.keySet());
    }

    private void serve(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            RequestContext context = RequestContext.fromSystemProperties();
            // a call from another tenant names the tenant it is meant for (one host may play several)
            String tenantId = exchange.getRequestHeaders().getFirst("tenantid");
            String accountId = exchange.getRequestHeaders().getFirst("accountid");
            if (tenantId != null && accountId != null) {
                context.setTenantId(tenantId);
                context.setTenantCode(tenantId);
                context.setAccountId(accountId);
            }
            RequestContext.set(context);
            String path = exchange.getRequestURI().getPath();
            String body;
            try (InputStream in = exchange.getRequestBody()) {
                body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            Map<String, String> params = new HashMap<>();
            parseParams(exchange.getRequestURI().getRawQuery(), params);
            String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            String trimmed = body.trim();
            if (contentType != null && contentType.contains("application/x-www-form-urlencoded")
                    && !trimmed.startsWith("{") && !trimmed.startsWith("[")) {
                parseParams(body, params);
                body = "";
            }
            int kapi = path.indexOf("/kapi/");
            // Either sign-in path answers with a fresh random token and reads none of the
            // credentials sent in the query or body, whereas the platform's sign-in checks those
            // credentials before it issues a token.
            if (path.endsWith("/api/getAppToken.do")) {
                send(exchange, 200, ok(Map.of("app_token", UUID.randomUUID().toString())));
            } else if (path.endsWith("/api/login.do")) {
                Map<String, Object> token = new HashMap<>();
                token.put("access_token", UUID.randomUUID().toString());
                token.put("expire_time", System.currentTimeMillis() + TOKEN_LIFE_MS);
                send(exchange, 200, ok(token));
            } else if (kapi >= 0 && path.substring(kapi + 5).equals(ATTACHMENT_PATH)) {
                try {
                    sendAttachment(exchange, body);
                } catch (HostError e) {
                    // the caller reads a failure from the body of a 200 answer without OpenApi-Status true
                    send(exchange, 200, error(String.valueOf(e.httpStatus), e.getMessage()));
                }
            } else if (kapi >= 0) {
                // Calls under /kapi run without any access token: handle never reads one from a
                // header or parameter, whereas the platform's open API refuses a call that lacks a
                // valid token.
                send(exchange, 200, callApi(path.substring(kapi + 5), body, params));
            } else if (path.startsWith("/service/")) {
                send(exchange, 200, callService(parts(path, "/service/", 2), body));
            } else if (path.startsWith("/operate/")) {
                send(exchange, 200, operate(parts(path, "/operate/", 2), body));
            } else if (path.startsWith("/bill/")) {
                send(exchange, 200, bill(parts(path, "/bill/", 2)));
            } else {
                throw new HostError(404, "No such path: " + path);
            }
        } catch (HostError e) {
            send(exchange, e.httpStatus, error(String.valueOf(e.httpStatus), e.getMessage()));
        } catch (Throwable t) {
            Throwable cause = t instanceof InvocationTargetException && t.getCause() != null ? t.getCause() : t;
            LOG.error(cause);
            send(exchange, 500, error("500", cause.getMessage() == null ? cause.toString() : cause.getMessage()));
        } finally {
            exchange.close();
        }
    }

    private static String[] parts(String path, String prefix, int count) {
        String[] parts = path.substring(prefix.length()).split("/");
        if (parts.length != count || parts[0].isEmpty() || parts[1].isEmpty()) {
            throw new HostError(404, "No such path: " + path);
        }
        return parts;
    }

    private static void parseParams(String text, Map<String, String> params) {
        if (text == null || text.isEmpty()) {
            return;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            params.put(key, value);
        }
    }

    private static Object parseJson(String body) {
        try {
            return JSON.parse(body, Feature.OrderedField);
        } catch (JSONException | ClassCastException e) {
            throw new HostError(400, "The body is not JSON: " + e.getMessage());
        }
    }

    /** Runs a controller method: the body fills the @ApiRequestBody parameter, query/form/body values the others. */
    private String callApi(String route, String body, Map<String, String> params) throws Exception {
        ApiRoute api = apiRoutes.get(route);
        if (api == null) {
            throw new HostError(404, "No API at /kapi" + route);
        }
        Parameter[] ps = api.method.getParameters();
        Object[] args = new Object[ps.length];
        JSONObject jsonValues = null;
        boolean hasBodyParam = false;
        for (Parameter p : ps) {
            hasBodyParam |= p.isAnnotationPresent(ApiRequestBody.class);
        }
        if (!hasBodyParam && !body.isBlank()) {
            Object json = parseJson(body);
            jsonValues = json instanceof JSONObject ? (JSONObject) json : null;
        }
        for (int i = 0; i < ps.length; i++) {
            Type type = ps[i].getParameterizedType();
            if (ps[i].isAnnotationPresent(ApiRequestBody.class)) {
                args[i] = body.isBlank() ? null : convert(parseJson(body), type);
            } else {
                Object raw = params.get(ps[i].getName());
                if (raw == null && jsonValues != null) {
                    raw = jsonValues.get(ps[i].getName());
                }
                args[i] = raw == null ? null : convert(raw, type);
            }
        }
        Object result = api.method.invoke(api.controller, args);
        return SerializationUtils.toJsonString(result);
    }

    private static Object convert(Object raw, Type type) {
        if (type == String.class) {
            return raw instanceof String ? raw : JSON.toJSONString(raw);
        }
        try {
            if (raw instanceof String && !((String) raw).isBlank()) {
                String s = ((String) raw).trim();
                if (s.startsWith("{") || s.startsWith("[")) {
                    return JSON.parseObject(s, type);
                }
            }
            return JSON.parseObject(JSON.toJSONString(raw), type);
        } catch (RuntimeException e) {
            throw new HostError(400, "Cannot read " + raw + " as " + type.getTypeName() + ": " + e.getMessage());
        }
    }

    /** /service/&lt;interface&gt;/&lt;method&gt;: the registered service's method taking the body string. */
    private static String callService(String[] parts, String body) throws Exception {
        Object service;
        try {
            service = ServiceFactory.getService(parts[0]);
        } catch (RuntimeException e) {
            throw new HostError(404, e.getMessage());
        }
        for (Method method : service.getClass().getMethods()) {
            if (method.getName().equals(parts[1]) && method.getParameterCount() == 1
                    && method.getParameterTypes()[0] == String.class) {
                Object result = method.invoke(service, body);
                return result == null ? "" : result.toString();
            }
        }
        throw new HostError(404, "Service " + parts[0] + " has no method " + parts[1] + "(String)");
    }

    /**
     * /operate/&lt;entity&gt;/&lt;operation&gt;: body {"ids": [...], "option": {variables}} or the bills as rows
     * (one or an array).
     */
    private static String operate(String[] parts, String body) {
        MainEntityType type = entityType(parts[0]);
        Object json = parseJson(body);
        OperationResult result;
        if (json instanceof JSONObject && ((JSONObject) json).containsKey("ids")) {
            JSONArray ids = ((JSONObject) json).getJSONArray("ids");
            OperateOption option = OperateOption.create();
            JSONObject variables = ((JSONObject) json).getJSONObject("option");
            if (variables != null) {
                variables.forEach((name, value) -> option.setVariableValue(name, String.valueOf(value)));
            }
            result = OperationServiceHelper.executeOperate(parts[1], parts[0], ids == null ? new Object[0] : ids.toArray(),
                    option);
        } else if (json instanceof JSONObject || json instanceof JSONArray) {
            Map<String, Object> opMeta = EntityMetadataCache.getDataEntityOperate(parts[0], parts[1]);
            if (opMeta == null) {
                throw new HostError(404, "Entity " + parts[0] + " has no operation " + parts[1]);
            }
            JSONArray rows = json instanceof JSONArray ? (JSONArray) json : new JSONArray(List.of(json));
            DynamicObject[] objs = new DynamicObject[rows.size()];
            for (int i = 0; i < objs.length; i++) {
                objs[i] = (DynamicObject) DataEntitySerializer.deSerializerFromString(JSON.toJSONString(rows.get(i)), type);
            }
            result = OperationServiceHelper.run(type, opMeta, objs, OperateOption.create(), new OperationResult());
        } else {
            throw new HostError(400, "The body must be {\"ids\": [...]} or bills as JSON");
        }
        return SerializationUtils.toJsonString(result);
    }

    /** /bill/&lt;entity&gt;/&lt;id&gt;: the stored bill. */
    private static String bill(String[] parts) {
        MainEntityType type = entityType(parts[0]);
        Object pk = parts[1];
        if (type.getPrimaryKey() != null && type.getPrimaryKey().getPropertyType() != String.class) {
            try {
                pk = Long.valueOf(parts[1]);
            } catch (NumberFormatException e) {
                throw new HostError(400, "Not a key of " + parts[0] + ": " + parts[1]);
            }
        }
        DynamicObject obj = BusinessDataServiceHelper.loadSingle(pk, parts[0]);
        if (obj == null) {
            throw new HostError(404, "No " + parts[0] + " with id " + parts[1]);
        }
        return SerializationUtils.toJsonString(obj);
    }

    private static MainEntityType entityType(String number) {
        MainEntityType type;
        try {
            type = EntityMetadataCache.getDataEntityType(number);
        } catch (RuntimeException e) {
            type = null;
        }
        if (type == null) {
            throw new HostError(404, "Unknown entity " + number);
        }
        return type;
    }

    /** The attachment file another tenant asks for: its bytes, with header OpenApi-Status true. */
    private static void sendAttachment(HttpExchange exchange, String body) throws IOException {
        Object json = parseJson(body);
        JSONObject args = json instanceof JSONObject ? ((JSONObject) json).getJSONObject("attachmentDownloadArgs") : null;
        String filePath = args == null ? null : args.getString("filePath");
        if (filePath == null || filePath.isBlank()) {
            throw new HostError(400, "attachmentDownloadArgs.filePath is missing");
        }
        byte[] bytes;
        try (InputStream in = FileServiceFactory.getAttachmentFileService().getInputStream(filePath)) {
            if (in == null) {
                throw new HostError(404, "No file " + filePath);
            }
            bytes = in.readAllBytes();
        } catch (HostError e) {
            throw e;
        } catch (RuntimeException e) {
            throw new HostError(404, "No file " + filePath + ": " + e.getMessage());
        }
        exchange.getResponseHeaders().set("OpenApi-Status", "true");
        exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        exchange.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String ok(Object data) {
        return SerializationUtils.toJsonString(CustomApiResult.success(data));
    }

    private static String error(String code, String message) {
        return SerializationUtils.toJsonString(CustomApiResult.fail(code, message));
    }

    private static void send(HttpExchange exchange, int status, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        if (!exchange.getResponseHeaders().containsKey("OpenApi-Status")) {
            exchange.getResponseHeaders().set("OpenApi-Status", "false");
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
