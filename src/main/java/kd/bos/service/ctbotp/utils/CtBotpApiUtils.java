/*
 * Calls a remote tenant's OpenAPI over HTTP on behalf of the current user. Each call first loads
 * the tenant record and builds a base URL from its server fields. It then gets an access token,
 * either from a distributed cache keyed by tenant, account and user, or by a two-step app-token
 * and login exchange whose result is cached. The String-URL methods append "kapi/" and send the
 * token as the accessToken header. processErrorMessage then turns blank or failed responses into
 * KDBizException and evicts the cached token on a 401, while ctBotpPost returns a typed failure
 * instead. Timeouts come from a custom parameter, falling back to a system property or 120000 ms.
 */
package kd.bos.service.ctbotp.utils;

import com.alibaba.fastjson.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.api.Probe;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.encrypt.Encrypters;
import kd.bos.entity.cache.CacheKeyUtil;
import kd.bos.entity.ctbotp.apiresponse.CtBotpApiRes;
import kd.bos.entity.ctbotp.apiresponse.CtBotpApiResult;
import kd.bos.entity.ctbotp.constants.CtApiUrlEnum;
import kd.bos.entity.gray.AppGroupUtils;
import kd.bos.entity.param.CustomParam;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.form.auditlog.TokenResult;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.param.impl.ParameterReaderServiceImpl;
import kd.bos.service.ctbotp.openapi.param.CtAttachmentDownloadArgs;
import kd.bos.servicehelper.ctsy.CtsyApiDispatchServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.HttpClientUtils;

import org.apache.commons.collections.MapUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.SystemDefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class CtBotpApiUtils {


    /**
     * Custom-parameter key read by getUserByRequestContext, which yields true only when the stored
     * value parses as a true boolean.
     */
    private static final String CTBOTP_API_USER_PARAM_KEY = "ctbotpGetUserByRequestContext";

    /**
     * Custom-parameter key whose value, when present, replaces the default timeout; it is parsed
     * with Integer.parseInt, so a non-numeric value throws NumberFormatException.
     */
    private static final String CONNECTION_TIMEOUT = "CTBOTP_OPENAPI_CONNECTION_TIMEOUT";
    private static final String BOS_MSERVICE_CTBOTP = "bos-mservice-ctbotp";

    private static Log log = LogFactory.getLog(CtBotpApiUtils.class);

    /**
     * Default in milliseconds, read once at class load: the system property
     * httpclient.connectionTimeout, or 120000 (two minutes) when it is unset.
     */
    private static int ctbotp_connectionTimeout = Integer.getInteger("httpclient.connectionTimeout", 120000);

    /**
     * Appended to the base URL from getPreUrl, which has no trailing slash, so the leading "/"
     * supplies the separator.
     */
    private static String TOKEN_URL = "/api/getAppToken.do";

    private static final String LOGIN_URL = "/api/login.do?language=";

    private static String format = "yyyy-MM-dd HH:mm:ss";

    /**
     * Used both as the distributed cache region name and as the suffix of the cache type built by
     * buildCacheType.
     */
    private static final String CT_ACCESSTOKEN = "CtAccessToken";

    /**
     * Compared exactly with URI.getScheme(), which keeps the case as written, so only a lowercase
     * "https" URL takes the wrapped-client branch.
     */
    private static String SCHEME_HTTPS = "https";

    /**
     * Attachment store that receives the file bodies streamed back by a successful download.
     */
    private static FileService attachmentFileService = FileServiceFactory.getAttachmentFileService();

    /**
     * Hands the enum's URL to CtsyApiDispatchServiceHelper; token handling and error checking
     * happen there, not in this class's String-URL path.
     */
    public static String get(String tenantCode, String accountId, CtApiUrlEnum ctBotpApi, Map<String, Object> body) {
        log.info("param body:{},tenantCode:{},accountId:{},api:{}", SerializationUtils.toJsonString(body), tenantCode, accountId, ctBotpApi.getUrl());
        return CtsyApiDispatchServiceHelper.get(tenantCode, accountId, ctBotpApi.getUrl(), body);
    }

    /**
     * Convenience overload that uses the configured timeout as both the connect and the read
     * timeout; each getConnectionTimeout call reads the custom-parameter cache again.
     */
    public static String get(String tenantCode, String accountId, String apiUrl, Map<String, Object> body) {
        return get(tenantCode, accountId, apiUrl, body, getConnectionTimeout().intValue(), getConnectionTimeout().intValue());
    }

    /**
     * Like the enum GET, this delegates to CtsyApiDispatchServiceHelper. The body is already a
     * String, so the log shows it JSON-encoded as a quoted string.
     */
    public static String post(String tenantCode, String accountId, CtApiUrlEnum ctBotpApi, String body) {
        log.info("param body:{},tenantCode:{},accountId:{},api:{}", SerializationUtils.toJsonString(body), tenantCode, accountId, ctBotpApi.getUrl());
        return CtsyApiDispatchServiceHelper.post(tenantCode, accountId, ctBotpApi.getUrl(), body);
    }

    /**
     * Typed variant that reports API-level errors through CtBotpApiResult instead of throwing;
     * connection failures still throw KDBizException.
     */
    public static CtBotpApiResult<CtBotpApiRes> ctBotpPost(String tenantCode, String accountId, CtApiUrlEnum ctApiUrlEnum, String body) {
        return ctBotpPost(tenantCode, accountId, ctApiUrlEnum, body, getConnectionTimeout().intValue(), getConnectionTimeout().intValue());
    }


    public static String post(String tenantCode, String accountId, String apiUrl, String body) {
        return post(tenantCode, accountId, apiUrl, body, getConnectionTimeout().intValue(), getConnectionTimeout().intValue());
    }

    /**
     * Resolves the enum to its URL path and uses the configured timeout for both limits.
     */
    public static String postForDownloadFile(String tenantCode, String accountId, CtApiUrlEnum ctBotpApi, CtAttachmentDownloadArgs downloadArgs) {
        return postForDownloadFile(tenantCode, accountId, ctBotpApi.getUrl(), downloadArgs, getConnectionTimeout().intValue(), getConnectionTimeout().intValue());
    }

    public static String postForDownloadFile(String tenantCode, String accountId, String apiUrl, CtAttachmentDownloadArgs downloadArgs,
                                             int connectionTimeout, int readTimeout) {
        DynamicObject tenant = CtBotpTenantUtils.getTenantInfoById(tenantCode, accountId);
        String preUrl = getPreUrl(tenant);
        String accessToken = getAccessToken(tenant);
        Map<String, String> header = new HashMap<>();
        header.put("accessToken", accessToken);
        header.put("Content-Type", "application/json");
        if (!preUrl.endsWith("/")) {
            preUrl = preUrl + "/";
        }
        preUrl = preUrl + "kapi/";
        String resultData = null;
        try {
            String url = preUrl + apiUrl;
            resultData = postForDownloadFile(url, header, downloadArgs, connectionTimeout, readTimeout);
            log.info("postForDownloadFile result : " + resultData);
        } catch (Exception e) {
            log.error(e);
            throw new KDBizException(ResManager.loadKDString("连接API异常，请联系系统管理员或查询日志。",
                    "CtBotpApiUtils_2",
                    BOS_MSERVICE_CTBOTP, new Object[0]));
        }
        // The success JSON built by the private overload carries errorCode "0", so it passes here
        // when its status is serialized as true. A returned "" (null HTTPS client) raises the
        // empty-response error instead.
        processErrorMessage(resultData, tenant);
        return resultData;
    }

    /**
     * Sends {"attachmentDownloadArgs": downloadArgs} as JSON. When the OpenApi-Status header is
     * "true", the body is the file itself, which is uploaded to attachment storage under the file
     * name and upload path from downloadArgs. Otherwise the body is read as text, an error
     * payload, and returned for processErrorMessage to handle.
     */
    private static String postForDownloadFile(String url, Map<String, String> header,
                                              CtAttachmentDownloadArgs downloadArgs,
                                              int connectionTimeout, int readTimeout)
            throws IOException {
        String resultData = "";
        String CONTENT_TYPE_TEXT_JSON = "text/json;";
        HttpClient client = null;
        HttpPost post = new HttpPost(url);

        URI uri = post.getURI();

        // HTTPS goes through the HttpClientUtils wrapper; if it yields no client, "" is returned,
        // and the public overload reports that as an empty response.
        if (SCHEME_HTTPS.equals(uri.getScheme())) {
            client = HttpClientUtils.wrapperHttpClient(connectionTimeout, readTimeout);
            if (client == null) {
                return resultData;
            }
        } else {
            client = createHttpClient(connectionTimeout, readTimeout);
            HttpParams httpParams = client.getParams();
            HttpConnectionParams.setConnectionTimeout(httpParams, connectionTimeout);
            HttpConnectionParams.setSoTimeout(httpParams, readTimeout);
        }

        BufferedReader in = null;
        try {
            if (header != null && header.size() != 0) {
                for (Map.Entry<String, String> entry : header.entrySet()) {
                    post.setHeader(entry.getKey(), entry.getValue());
                }
            }

            Map<String, Object> param = new HashMap<>(1);
            param.put("attachmentDownloadArgs", downloadArgs);

            String requestJson = SerializationUtils.toJsonString(param);
            StringEntity se = new StringEntity(requestJson, ContentType.APPLICATION_JSON);
            se.setContentType(CONTENT_TYPE_TEXT_JSON);
            post.setEntity(se);
            Probe.touch("http");
            log.info("postForDownloadFile url : " + url);
            // Only header names are logged, so the access token value stays out of the log.
            log.info("postForDownloadFile header : " + SerializationUtils.toJsonString(header.keySet()));
            log.info("postForDownloadFile param : " + requestJson);
            HttpResponse response = client.execute(post);

            // Any status other than 200 fails before the OpenApi-Status header is read.
            // KDException is not an IOException, so it skips the catch below and reaches the
            // caller's generic handler.
            if (response.getStatusLine().getStatusCode() != 200) {
                throw new KDException(new ErrorCode("UPLOADFAIL", "upload status is not 200"), new Object[0]);
            }
            HttpEntity resEntity = response.getEntity();

            // A response without an OpenApi-Status header cannot be classified as file or error,
            // so it is rejected with UNKNOWN_OPENAPI_STATUS.
            if (response.getHeaders("OpenApi-Status") == null || response.getHeaders("OpenApi-Status").length <= 0) {
                throw new KDException(new ErrorCode("UNKNOWN_OPENAPI_STATUS", "can not find header ‘OpenApi-Status’ "), new Object[0]);
            }

            // Only the first OpenApi-Status value is checked, and it must equal "true" exactly;
            // any other value treats the body as text.
            if ("true".equals(response.getHeaders("OpenApi-Status")[0].getValue())) {
                InputStream resultIn = resEntity.getContent();
                // The response stream goes straight to the upload. The stored path is wrapped in a
                // success result with errorCode "0" so it matches the OpenAPI success shape.
                String path = attachmentFileService.upload(new FileItem(downloadArgs.getFileName(), downloadArgs.getUploadPath(), resultIn));
                CustomApiResult<String> successApiReuslt = CustomApiResult.success(path);
                successApiReuslt.setErrorCode("0");
                resultData = SerializationUtils.toJsonString(successApiReuslt);
            } else {
                resultData = EntityUtils.toString(resEntity);
            }


        } catch (IOException ex) {

            log.warn("Http postjson error", ex);
            throw ex;
        } finally {

            // The connection is released on every path. Only the plain client is shut down,
            // because createHttpClient makes a new one per call; the HTTPS client from the wrapper
            // is left open.
            post.releaseConnection();
            if (!SCHEME_HTTPS.equals(uri.getScheme())) {
                client.getConnectionManager().shutdown();
            }
        }


        return resultData;
    }

    /**
     * Builds a fresh SystemDefaultHttpClient with both timeouts set on its parameters; the caller
     * must shut down its connection manager.
     */
    private static HttpClient createHttpClient(int connectionTimeout, int readTimeout) {
        HttpClient client = new SystemDefaultHttpClient();
        HttpParams httpParams = client.getParams();
        HttpConnectionParams.setConnectionTimeout(httpParams, connectionTimeout);
        HttpConnectionParams.setSoTimeout(httpParams, readTimeout);
        return client;
    }

    /**
     * GET counterpart of post: the same tenant, token and "kapi/" URL building. The body map is
     * passed to HttpClientUtils.get and the raw text goes through processErrorMessage.
     */
    public static String get(String tenantCode, String accountId, String apiUrl, Map<String, Object> body, int connectionTimeout,
                             int readTimeout) {
        String result = null;
        DynamicObject tenant = CtBotpTenantUtils.getTenantInfoById(tenantCode, accountId);
        String preUrl = getPreUrl(tenant);
        String accessToken = getAccessToken(tenant);
        Map<String, String> header = new HashMap();
        header.put("accessToken", accessToken);
        if (!preUrl.endsWith("/")) {
            preUrl = preUrl + "/";
        }
        preUrl = preUrl + "kapi/";
        try {
            log.info("url:" + preUrl + apiUrl);
            log.info("param:" + SerializationUtils.toJsonString(body));
            result = HttpClientUtils.get(preUrl + apiUrl, header, body, connectionTimeout, readTimeout);
            log.info("getResult:" + result);
        } catch (Exception e) {
            log.error(e);
            throw new KDBizException(ResManager.loadKDString("连接API异常，请联系系统管理员或查询日志。", "CtBotpApiUtils_2",
                    BOS_MSERVICE_CTBOTP, new Object[0]));
        }
        processErrorMessage(result, tenant);
        return result;
    }

    /**
     * Same URL and token setup as post, but the response is parsed here instead of by
     * processErrorMessage. Failures come back as CtBotpApiResult.fail, and a cached token is not
     * evicted on a 401.
     */
    public static CtBotpApiResult<CtBotpApiRes> ctBotpPost(String tenantCode, String accountId, CtApiUrlEnum ctApiUrlEnum,
                                                           String body, int connectionTimeout, int readTimeout) {
        DynamicObject tenant = CtBotpTenantUtils.getTenantInfoById(tenantCode, accountId);
        String preUrl = getPreUrl(tenant);
        String accessToken = getAccessToken(tenant);
        Map<String, String> header = new HashMap();
        header.put("accessToken", accessToken);
        header.put("Content-Type", "application/json");
        if (!preUrl.endsWith("/")) {
            preUrl = preUrl + "/";
        }
        preUrl = preUrl + "kapi/";
        String result = null;
        try {
            log.info("url:" + preUrl + ctApiUrlEnum.getUrl());
            log.info("header:" + SerializationUtils.toJsonString(header.keySet()));
            log.info("param:" + body);
            result = HttpClientUtils.postjson(preUrl + ctApiUrlEnum.getUrl(), header, body, connectionTimeout, readTimeout);
            log.info("postResult:" + result);
        } catch (Exception e) {
            log.error(e);
            throw new KDBizException(ResManager.loadKDString("连接API异常，请联系系统管理员或查询日志。", "CtBotpApiUtils_2",
                    BOS_MSERVICE_CTBOTP, new Object[0]));
        }
        // A null body gives failure code "800" rather than an exception.
        if (result == null) {
            String msg = ResManager.loadKDString("api接口返回内容为空。", "CtBotpApiUtils_7",
                    BOS_MSERVICE_CTBOTP, new Object[0]);
            return CtBotpApiResult.fail("800", msg);
        }

        Map<String, Object> openApiResult;
        try {
            // A response that is not a JSON object is logged and treated like an empty map, so it
            // also gives code "800".
            openApiResult = (Map<String, Object>) SerializationUtils.fromJsonString(result, Map.class);
        } catch (Exception e) {
            log.error(e);
            openApiResult = null;
        }
        if (MapUtils.isEmpty(openApiResult)) {
            String msg = ResManager.loadKDString("api接口返回内容序列化为map为空。", "CtBotpApiUtils_5", BOS_MSERVICE_CTBOTP, new Object[0]);
            return CtBotpApiResult.fail("800", msg);
        }
        //正常返回
        if (Boolean.parseBoolean(openApiResult.get("status").toString()) && openApiResult.get("errorCode").equals("0")) {
            // The "data" value is turned back into JSON and read as the enum's response class,
            // converting the generic map into the typed CtBotpApiRes.
            CtBotpApiRes data = (CtBotpApiRes) SerializationUtils.fromJsonString(SerializationUtils.toJsonString(openApiResult.get("data")), ctApiUrlEnum.getRes());
            return CtBotpApiResult.success(data);
        }
        //异常返回
        String errorCode = openApiResult.get("errorCode") == null ? "" : openApiResult.get("errorCode").toString();
        // Fallback text used when the response has no usable message.
        String message = ResManager.loadKDString("未知异常，请查看错误日志。", "CtBotpApiUtils_6",
                BOS_MSERVICE_CTBOTP, new Object[0]);
        // Only the first line of the message is kept. For example, "Field missing\n at ..." gives
        // "Field missing".
        if (!StringUtils.isBlank(openApiResult.get("message"))) {
            String[] lines = openApiResult.get("message").toString().split("\n");
            if (lines.length > 0) {
                message = lines[0];
            }
        }
        return CtBotpApiResult.fail(errorCode, message);
    }

    /**
     * Sends the JSON body to the tenant's kapi endpoint and returns the raw response text, which
     * processErrorMessage checks first. That check throws on blank text and on any failed status.
     */
    public static String post(String tenantCode, String accountId, String apiUrl, String body, int connectionTimeout, int readTimeout) {
        DynamicObject tenant = CtBotpTenantUtils.getTenantInfoById(tenantCode, accountId);
        String preUrl = getPreUrl(tenant);
        String accessToken = getAccessToken(tenant);
        Map<String, String> header = new HashMap();
        header.put("accessToken", accessToken);
        header.put("Content-Type", "application/json");
        if (!preUrl.endsWith("/")) {
            preUrl = preUrl + "/";
        }
        preUrl = preUrl + "kapi/";
        String result = null;
        try {
            log.info("url:" + preUrl + apiUrl);
            log.info("header:" + SerializationUtils.toJsonString(header.keySet()));
            log.info("param:" + body);
            result = HttpClientUtils.postjson(preUrl + apiUrl, header, body, connectionTimeout, readTimeout);
            log.info("postResult:" + result);
        } catch (Exception e) {
            log.error(e);
            throw new KDBizException(ResManager.loadKDString("连接API异常，请联系系统管理员或查询日志。", "CtBotpApiUtils_2",
                    BOS_MSERVICE_CTBOTP, new Object[0]));
        }

        processErrorMessage(result, tenant);

        return result;
    }

    /**
     * Returns the cached access_token while its expire_time is later than the current time in
     * milliseconds. Otherwise it posts the app id, decrypted secret, tenant, account and language
     * to get an app token. It then logs in with that app token plus the current user to get a new
     * access token and caches the whole login data object.
     */
    private static String getAccessToken(DynamicObject tenant) {
        String localeId = RequestContext.get().getLang().toString();
        String appToken;

        Map<String, Object> map = new HashMap(6);
        map.put("appId", tenant.getString("appid"));
        map.put("appSecuret", Encrypters.decode(tenant.getString("appsecret")));
        map.put("tenantid", tenant.getString("tenantid"));
        map.put("accountId", tenant.getString("accountid"));
        map.put("language", localeId);
        // The key includes the current user (phone or username), so each user of a tenant account
        // gets a separate cached token.
        String key = getKey(tenant);

        String accessTokenStr = getAccessToken(key);
        String accessToken = null;
        Map<String, Object> tokenMap = null;
        if (StringUtils.isNotBlank(accessTokenStr)) {
            tokenMap = (Map<String, Object>) SerializationUtils.fromJsonString(getAccessToken(key), Map.class);
        }

        // expire_time is compared with System.currentTimeMillis, so it is read as epoch
        // milliseconds. A missing cache entry leaves tokenMap null and forces a new login.
        if (tokenMap != null &&
                Long.parseLong(tokenMap.get("expire_time").toString()) > System.currentTimeMillis()) {
            accessToken = String.valueOf(tokenMap.get("access_token"));
        } else {
            log.info("url:" + getPreUrl(tenant) + TOKEN_URL);
            // the decrypted app secret is kept out of the log
            Map<String, Object> logMap = new HashMap<>(map);
            logMap.remove("appSecuret");
            log.info("param:" + SerializationUtils.toJsonString(logMap));
            String result = "";
            try {
                result = HttpClientUtils.postAppJson(getPreUrl(tenant) + TOKEN_URL, null, map);
            } catch (Exception e) {
                log.error(e);
                throw new KDBizException(ResManager.loadKDString("API认证失败，导致连接租户异常，请联系系统管理员或查询日志。", "CtBotpApiUtils_0",
                        BOS_MSERVICE_CTBOTP, new Object[0]));
            }
            log.info("result received:" + StringUtils.isNotBlank(result));

            // A response without a data object is thrown using the raw response text as the
            // message.
            TokenResult tokenResult = JSONObject.parseObject(result, TokenResult.class);
            if (tokenResult == null || tokenResult.getData() == null) {
                throw new KDBizException(result);
            }
            appToken =
                    tokenResult.getData().getApp_token();

            // The login call reuses the same map, now holding the app token, the user and
            // logintype "2" next to the original credentials.
            map.put("apptoken", appToken);

            map.put("user", getUser(tenant));

            map.put("logintype", "2");

            // The language is sent again as a query parameter, built from the request context
            // locale.
            String loginUrl = getPreUrl(tenant) + "/api/login.do?language=" + localeId;
            log.info("accessToken url:" + loginUrl);
            String accessTokenResult = "";
            try {
                accessTokenResult = HttpClientUtils.postAppJson(loginUrl, null, map);
            } catch (Exception e) {
                log.error(e);
                throw new KDBizException(ResManager.loadKDString("API认证失败，导致连接租户异常，请联系系统管理员或查询日志。", "CtBotpApiUtils_0",
                        BOS_MSERVICE_CTBOTP, new Object[0]));
            }
            log.info("accessTokenResult received:" + StringUtils.isNotBlank(accessTokenResult));

            if (!StringUtils.isNotBlank(accessTokenResult)) {
                throw new KDBizException(ResManager.loadKDString("API认证失败，导致连接租户异常，请联系系统管理员或查询日志。", "CtBotpApiUtils_0",
                        BOS_MSERVICE_CTBOTP, new Object[0]));
            }
            Map<String, Object> openApiResult = (Map<String, Object>) SerializationUtils.fromJsonString(accessTokenResult, Map.class);
            // Only an explicit false status is rejected, with the response's errorMsg; a missing
            // status falls through to read "data".
            if (openApiResult.get("status") != null && !Boolean.parseBoolean(openApiResult.get("status").toString())) {
                throw new KDBizException((String) openApiResult.get("errorMsg"));
            }
            Map<String, Object> dataResult = (Map<String, Object>) openApiResult.get("data");
            // No expiry is passed to the cache. Staleness is detected only by comparing
            // expire_time on a later read, or by a 401 in processErrorMessage evicting the entry.
            putAccessToken(key, SerializationUtils.toJsonString(dataResult));
            accessToken = String.valueOf(dataResult.get("access_token"));
        }
        return accessToken;
    }

    private static String getPreUrl(DynamicObject tenant) {
        if (tenant == null) {
            throw new KDBizException(ResManager.loadKDString("找不到租户信息。", "CtBotpApiUtils_1",
                    BOS_MSERVICE_CTBOTP, new Object[0]));
        }
        StringBuilder urlBuilder = new StringBuilder();
        urlBuilder.append(tenant.getString("serverip"));
        urlBuilder.append(":");
        urlBuilder.append(tenant.getString("serverport"));
        //http://localhost/ierp
        if (!StringUtils.isEmpty(tenant.getString("web_app"))) {
            urlBuilder.append(tenant.getString("web_app"));
        }
        return urlBuilder.toString();
    }

    public static String getUrl(DynamicObject tenant) {
        String url = getPreUrl(tenant);
        if (StringUtils.isBlank(url)) {
            return null;
        }
        if (!url.endsWith("/")) {
            url = url + "/";
        }
        return url;
    }

    /**
     * Loads the current request user and prefers a non-blank phone number, falling back to
     * username. It reads the first element of the lookup result, so the user must exist.
     */
    private static String getUser(DynamicObject tenant) {
        List<Long> list = new ArrayList<>(1);
        list.add(RequestContext.get().getCurrUserId());
        List<Map<String, Object>> result = UserServiceHelper.get(list);
        String phone = result.get(0).get("phone") == null ? null : String.valueOf(result.get(0).get("phone"));

        // prefer the phone number, fall back to the user name
        String user = StringUtils.isNotBlank(phone) ? phone : String.valueOf(result.get(0).get("username"));

        return user;
    }

    /**
     * Reads the custom parameter on every call and returns false when it is absent.
     */
    private static boolean getUserByRequestContext() {
        boolean checkParamFlag = false;
        ParameterReaderServiceImpl service = new ParameterReaderServiceImpl();
        Set<String> set = new HashSet<>(1);
        set.add(CTBOTP_API_USER_PARAM_KEY);
        CustomParam customParam = new CustomParam(set);
        Map<String, String> map = service.loadCustomParameterFromCache(customParam);

        if (map != null && map.get(CTBOTP_API_USER_PARAM_KEY) != null) {
            checkParamFlag = Boolean.parseBoolean(map.get(CTBOTP_API_USER_PARAM_KEY));
        }
        return checkParamFlag;
    }


    /**
     * Starts from the class-load default and replaces it with the custom parameter when one is
     * set. The value is read from the parameter cache on every call, so changes apply without a
     * restart.
     */
    private static Integer getConnectionTimeout() {
        Integer connectionTimeout = ctbotp_connectionTimeout;
        ParameterReaderServiceImpl service = new ParameterReaderServiceImpl();
        Set<String> set = new HashSet<>(1);
        set.add(CONNECTION_TIMEOUT);
        CustomParam customParam = new CustomParam(set);
        Map<String, String> map = service.loadCustomParameterFromCache(customParam);

        if (map != null && map.get(CONNECTION_TIMEOUT) != null) {
            connectionTimeout = Integer.parseInt(map.get(CONNECTION_TIMEOUT));
        }
        return connectionTimeout;
    }

    /**
     * Blank text throws a network error naming the tenant id. Text containing both "errorCode" and
     * "status" is parsed, and it passes only when status is true and errorCode equals "0". A "401"
     * also evicts the cached token so the next call logs in again. The message's first line is
     * thrown, or the literal "null" when there is none. Any other non-blank text is thrown as the
     * message itself.
     */
    private static void processErrorMessage(String result, DynamicObject tenant) {
        if (StringUtils.isBlank(result)) {
            String msg = String.format(ResManager.loadKDString("网络异常，请求租户：%s相关接口返回为空，请重试或者联系管理员。", "CtBotpApiUtils_4",
                    BOS_MSERVICE_CTBOTP, new Object[0]), tenant.getString("tenantid"));
            throw new KDBizException(msg);
        }

        if (result.contains("errorCode") && result.contains("status")) {
            Map<String, Object> openApiResult = (Map<String, Object>) SerializationUtils.fromJsonString(result, Map.class);
            if (Boolean.parseBoolean(openApiResult.get("status").toString()) && openApiResult.get("errorCode").equals("0")) {
                return;
            }
            if (openApiResult.get("errorCode").equals("401")) {
                removeAccessToken(getKey(tenant));
            }
            Object rawMessage = openApiResult.get("message");
            String[] lines = rawMessage == null ? new String[0] : rawMessage.toString().split("\n");
            String message = "null";
            if (lines.length > 0) {
                message = lines[0];
            }
            throw new KDBizException(message);
        } else {
            throw new KDBizException(result);
        }
    }

    /**
     * Distributed cache region holding the serialized login data for each token key.
     */
    private static DistributeSessionlessCache getDistributeCache() {
        return CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(CT_ACCESSTOKEN, new DistributeCacheHAPolicy(true, true));
    }


    /**
     * Scopes the cache entries by account and, outside the default app group, by group. For
     * example, account "100" and group "g1" give "100_g1_CtAccessToken", while the default group
     * gives "100_CtAccessToken".
     */
    private static String buildCacheType(String type) {
        String accountId = CacheKeyUtil.getAcctId();
        String appGroup = AppGroupUtils.getCurrentAppGroup();
        if (StringUtils.isNotBlank(appGroup) && !"defaultGroup".equals(appGroup)) {
            return String.format("%s_%s_%s", accountId, appGroup, type);
        } else {
            return String.format("%s_%s", accountId, type);
        }
    }


    /**
     * Looks up the raw cached JSON for a key in the format built by getKey; it returns null when
     * nothing is cached.
     */
    public static String getAccessToken(String key) {
        String type = buildCacheType(CT_ACCESSTOKEN);
        return (String) getDistributeCache().get(type, key);
    }

    /**
     * Evicting the entry makes the next getAccessToken(tenant) call run the full app-token and
     * login exchange.
     */
    public static void removeAccessToken(String key) {
        String type = buildCacheType(CT_ACCESSTOKEN);
        getDistributeCache().remove(type, key);
    }

    /**
     * Stores the serialized login data under the current account and app-group cache type.
     */
    public static void putAccessToken(String key, String accessTokenStr) {
        String type = buildCacheType(CT_ACCESSTOKEN);
        getDistributeCache().put(type, key, accessTokenStr);
    }

    /**
     * Builds tenantid_accountid_user. getUser queries UserServiceHelper on each call, so the key
     * follows the current request user.
     */
    private static String getKey(DynamicObject tenant) {
        String key = tenant.getString("tenantid") + "_" + tenant.getString("accountid") + "_" + getUser(tenant);
        return key;
    }

}
