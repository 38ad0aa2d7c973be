/*
 * Keeps one shared OkHttp client and URL prefix in static fields for sending JSON requests to a
 * KMS-style REST endpoint. initHttpClient must run before any request method: it checks and stores
 * the base URL with "v1/" appended, reads the slow-call threshold, and builds the client with
 * timeouts, TLS on the default trust store, a disk cache, a connection pool, an in-memory cookie
 * jar and an authenticator. httpGet, httpDelete and httpPost add the relative path to the prefix
 * and pass through executeCall, which times each call. The caller must close each Response it gets
 * back. The JSON helpers use one Jackson mapper, and checkResponse turns an unexpected status into
 * an IOException. closeHttpClient releases the client's threads, connections and cache.
 */
package org.apache.hadoop.crypto.key;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.huawei.us.common.random.UsSecureRandom;

import java.io.File;
import java.io.IOException;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.Cache;
import okhttp3.ConnectionPool;
import okhttp3.CookieJar;
import okhttp3.JavaNetCookieJar;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.apache.commons.lang3.StringUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.security.ProviderUtils;
import org.apache.hadoop.security.ssl.SSLHostnameVerifier;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 简单的http通信工具类。<br/>
 */
public class HttpUtils {

    private static final Logger LOG = LoggerFactory.getLogger(HttpUtils.class);

    /**
     * One ObjectMapper is shared by all the JSON helpers below.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * It is null until initHttpClient runs; the request methods read it without a null check.
     */
    private static volatile OkHttpClient httpClient = null;

    /**
     * It is set by checkURL(Path) and always ends in "v1/".
     */
    private static String urlPrefix;

    /**
     * Calls taking at least this many milliseconds are logged at info level instead of debug.
     */
    private static long slowCallThresholdMs;

    private HttpUtils() {
        // nothing
    }

    /**
     * 初始化
     * 
     * @param uri 正常语法的URI
     * @param conf 配置对象
     * @throws NoSuchAlgorithmException
     * @throws KeyManagementException
     * @throws MalformedURLException
     */
    public static void initHttpClient(URI uri, Configuration conf)
            throws NoSuchAlgorithmException, KeyManagementException, MalformedURLException {
        // The URL is checked and the prefix stored before the client is built, so a malformed URI
        // fails before any client resources are made.
        checkURL(uri);

        // The default threshold is 500 ms.
        slowCallThresholdMs = conf.getLong("hadoop.kms.proxy.slow.call.threshold.ms", 500L);

        LOG.info("SLOW_CALL_THRESHOLD_MS: {}", slowCallThresholdMs);

        // The fully built client is assigned in one step, so a reader of the volatile field never
        // sees a client that is only half set up.
        httpClient = getClientBuilder(conf).build();
    }

    /**
     * 获得OkHttpClient.Builder对象
     * 
     * @param conf 配置对象
     * @return 返回OkHttpClient.Builder对象
     * @throws NoSuchAlgorithmException
     * @throws KeyManagementException
     */
    private static OkHttpClient.Builder getClientBuilder(Configuration conf)
            throws NoSuchAlgorithmException, KeyManagementException {
        // All three timeouts default to 30000 ms (30 s) and are read as milliseconds.
        long connectTimeout = conf.getLong("hadoop.kms.proxy.connect.timeout.ms", 30000L);
        long readTimeout = conf.getLong("hadoop.kms.proxy.read.timeout.ms", 30000L);
        long writeTimeout = conf.getLong("hadoop.kms.proxy.write.timeout.ms", 30000L);

        String cacheDir = conf.get("hadoop.kms.proxy.cache.dir", "/tmp");
        // OkHttp counts the cache size in bytes, so the default of 2000 allows only about 2 KB
        // under cacheDir.
        long maxCacheSize = conf.getLong("hadoop.kms.proxy.max.cache.size", 2000L);

        int maxIdleConnections = conf.getInt("hadoop.kms.proxy.max.idle.connections", 20);
        long keepAliveDuration = conf.getLong("hadoop.kms.proxy.keep.alive.duration.ms", 600000L);

        X509TrustManager x509TrustManager = getDefaultTrustManager();
        SSLSocketFactory sslSocketFactory = getSslSocketFactory(x509TrustManager);

        // With the defaults, up to 20 idle connections are kept, and each is evicted after 600000
        // ms (10 minutes) idle.
        ConnectionPool connectionPool = new ConnectionPool(maxIdleConnections, keepAliveDuration, TimeUnit.MILLISECONDS);

        // The same cookie jar instance goes to both the client and the authenticator factory, so
        // both see the same cookies.
        CookieJar cookieJar = getCookieJar();

        // 通过Builder机制初始化OkHttpClient
        return new OkHttpClient.Builder()
                        // 允许重定向
                        .followRedirects(true).followSslRedirects(true)
                        // 连接超时
                        .connectTimeout(connectTimeout, TimeUnit.MILLISECONDS)
                        // 读取超时
                        .readTimeout(readTimeout, TimeUnit.MILLISECONDS)
                        // 写入超时
                        .writeTimeout(writeTimeout, TimeUnit.MILLISECONDS)
                        // 连接失败后是否重新链接
                        .retryOnConnectionFailure(true)
                        // 主机名验证
                        .hostnameVerifier(SSLHostnameVerifier.DEFAULT)
                        // 设置https请求相关属性
                        .sslSocketFactory(sslSocketFactory, x509TrustManager)
                        // 设置缓存目录
                        .cache(new Cache(new File(cacheDir), maxCacheSize))
                        // 连接池管理
                        .connectionPool(connectionPool)
                        // cookie管理，目前只是简单的把cookie信息存储至内存
                        .cookieJar(cookieJar)
                        // 鉴权
                        .authenticator(AuthenticatorFactory.getAuthenticator(conf, cookieJar));
    }

    /**
     * 检查url合法性<br/>
     * 
     * @param uri 正常语法的URI
     * @throws MalformedURLException
     */
    private static void checkURL(URI uri) throws MalformedURLException {
        Path path = ProviderUtils.unnestUri(uri);
        checkURL(path);
    }

    /**
     * 获得 CookieJar
     * 
     * @return 返回 CookieJar
     */
    private static CookieJar getCookieJar() {
        CookieManager cookieManager = new CookieManager();
        // Cookies from every host are accepted and kept only in memory.
        cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);
        return new JavaNetCookieJar(cookieManager);
    }

    /**
     * 获得使用系统默认信任库的X509TrustManager对象
     * 
     * @return 返回X509TrustManager对象
     * @throws NoSuchAlgorithmException
     * @throws KeyManagementException
     */
    private static X509TrustManager getDefaultTrustManager() throws NoSuchAlgorithmException, KeyManagementException {
        TrustManagerFactory trustManagerFactory =
                TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        try {
            // A null KeyStore makes the factory load the JVM's default trust store.
            trustManagerFactory.init((KeyStore) null);
        } catch (KeyStoreException e) {
            throw new KeyManagementException("Failed to init trust manager factory.", e);
        }
        // The first X509TrustManager found is used; it is the same object given to the SSLContext
        // and to the OkHttp builder.
        for (TrustManager trustManager : trustManagerFactory.getTrustManagers()) {
            if (trustManager instanceof X509TrustManager) {
                return (X509TrustManager) trustManager;
            }
        }
        throw new KeyManagementException("No X509TrustManager found.");
    }

    /**
     * 获得SSLContext对象
     * 
     * @param x509TrustManager X509TrustManager对象
     * @return 返回SSLContext对象
     * @throws NoSuchAlgorithmException
     * @throws KeyManagementException
     */
    private static SSLSocketFactory getSslSocketFactory(X509TrustManager x509TrustManager)
            throws NoSuchAlgorithmException, KeyManagementException {
        // https相关配置
        SSLContext sslContext = SSLContext.getInstance("TLS");
        // No key managers are passed, so the client offers no certificate of its own during the
        // TLS handshake.
        sslContext.init(null, new TrustManager[] {x509TrustManager}, UsSecureRandom.getInstance());
        return sslContext.getSocketFactory();
    }

    /**
     * 检查URL合法性<br/>
     * 
     * @param path Path对象
     * @throws MalformedURLException
     */
    private static void checkURL(Path path) throws MalformedURLException {
        // The prefix field is set before the URL check runs, so it keeps the new value even when
        // the check throws.
        urlPrefix = path.toString();

        if (StringUtils.endsWith(urlPrefix, "/")) {
            urlPrefix += "v1/";
        } else {
            urlPrefix += "/v1/";
        }

        LOG.info("URL_PREFIX: {}", urlPrefix);

        // 构造一个URL对象验证urlPrefix是否为合法的URL
        new URL(urlPrefix);
    }

    /**
     * 关闭client <br/>
     * 功能：<br/>
     * 构造client的时候，Dispatcher会创建ExecutorService对象 <br/>
     * Dispatcher会创建ExecutorService对象并返回给client,必须在client最后，手动关闭
     * 
     * @throws IOException
     */
    public static void closeHttpClient() throws IOException {
        // Calling this before initHttpClient does nothing; once the client exists, its cache is
        // always set, because the builder always installs one.
        if (httpClient == null) {
            return;
        }

        // 关闭Dispatcher中创建的executorService
        httpClient.dispatcher().executorService().shutdownNow();

        // 清除连接池
        httpClient.connectionPool().evictAll();

        // 关闭cache
        httpClient.cache().close();
    }

    /**
     * 拼接出完整的URL
     * 
     * @param url 相对路径URL
     * @return 返回完整的URL
     */
    private static String getUrl(String url) {
        // The relative path is joined as is, so callers give it without a leading slash; for
        // example, "keys/names" becomes prefix + "keys/names".
        return urlPrefix + url;
    }

    /**
     * {@link okhttp3.Call#execute()}的统一入口,此方法返回的{@link Response}对象必须手动关闭。<br/>
     * 
     * @param request Request对象
     * @return 返回 Response对象
     * @throws IOException
     */
    private static Response executeCall(Request request) throws IOException {
        LOG.debug("Start to execute call {}", request);

        // Wall-clock time is measured around the blocking execute; if execute throws, nothing is
        // timed or logged here.
        long start = System.currentTimeMillis();

        Response response = httpClient.newCall(request).execute();

        long costTime = System.currentTimeMillis() - start;

        // A call taking exactly the threshold, for example 500 ms against 500, counts as slow.
        if (costTime >= slowCallThresholdMs) {
            LOG.info("Slow call: {}, response is {}, cost {}ms.", request, response, costTime);
        } else {
            LOG.debug("Execute call: {}, response is {}, cost {}ms.", request, response, costTime);
        }

        return response;
    }

    /**
     * GET方法
     * 
     * @param url 相对路径URL
     * @return 返回 Response对象。 <br/>
     *         注意：Response对象必须手动关闭。
     * @throws IOException
     */
    public static Response httpGet(String url) throws IOException {
        Request request =
                new Request.Builder()

                        // 设置完整的URL路径
                        .url(getUrl(url))

                        .build();

        return executeCall(request);
    }

    /**
     * DELETE方法
     * 
     * @param url 相对路径URL
     * @return 返回 Response对象。 <br/>
     *         注意：Response对象必须手动关闭。
     * @throws IOException
     */
    public static Response httpDelete(String url) throws IOException {
        Request request =
                new Request.Builder()

                        // 设置完整的URL路径
                        .url(getUrl(url))

                        .delete()

                        .build();

        return executeCall(request);
    }

    /**
     * POST方法<br/>
     * 
     * @param url 相对路径URL
     * @param data byte[]数据
     * @return 返回 Response对象。 <br/>
     *         注意：Response对象必须手动关闭。
     * @throws IOException
     */
    public static Response httpPost(String url, byte[] data) throws IOException {
        // The byte array is sent as the body, tagged with the JSON media type from Constants.
        Request request = new Request.Builder()

                // 设置完整的URL路径
                .url(getUrl(url))

                .post(RequestBody.create(data, Constants.JSON))

                .build();

        return executeCall(request);
    }

    /**
     * 将结果转为json
     * 
     * @param src 结果
     * @return 返回json
     * @throws JsonProcessingException
     */
    public static byte[] toJson(Object src) throws JsonProcessingException {
        return MAPPER.writeValueAsBytes(src);
    }

    /**
     * 将http请求的返回结果转为JavaBean对象
     * 
     * @param responseContent 返回结果
     * @param classOfT JavaBean对象的class对象
     * @return 返回 T对象
     * @throws IOException
     */
    public static <T> T fromResponseJson(String responseContent, Class<T> classOfT) throws IOException {
        // Jackson's parse errors are IOExceptions, so checkResponse can catch them as such.
        return MAPPER.readValue(responseContent, classOfT);
    }

    /**
     * 将http请求的返回结果转为JavaBean对象
     * 
     * @param response Response对象
     * @param classOfT JavaBean对象的class对象
     * @return 返回 T对象
     * @throws IOException
     */
    public static <T> T fromResponseJson(Response response, Class<T> classOfT) throws IOException {
        // bytes() reads the whole body into memory and uses it up, so the body cannot be read
        // again afterward.
        return MAPPER.readValue(response.body().bytes(), classOfT);
    }

    /**
     * 将http请求的返回结果转为Map，提供一种比较方便的访问返回结果的方式
     * 
     * @param response Response对象
     * @return 返回Map对象，填充了response数据
     * @throws IOException
     */
    public static Map fromResponseJson(Response response) throws IOException {
        // The expected status defaults to 200 (HTTP_OK).
        return fromResponseJson(response, HttpURLConnection.HTTP_OK);
    }

    /**
     * 将http请求的返回结果转为Map，提供一种比较方便的访问返回结果的方式
     *
     * @param response Response对象
     * @param expectCode 期望的code
     * @return 返回Map对象，填充了response数据
     * @throws IOException
     */
    public static Map fromResponseJson(Response response, int expectCode) throws IOException {
        // The status is checked before parsing, so an error status raises with the server's
        // message instead of a parse error.
        checkResponse(response, expectCode);
        return fromResponseJson(response, Map.class);
    }

    /**
     * http请求的返回必须符合期望的结果
     * 
     * @param response Response对象
     * @throws IOException
     */
    public static void checkResponse(Response response) throws IOException {
        checkResponse(response, HttpURLConnection.HTTP_OK);
    }

    /**
     * http请求的返回必须符合期望的结果
     * 
     * @param response Response对象
     * @param expectCode 期望的code
     * @throws IOException
     */
    public static void checkResponse(Response response, int expectCode) throws IOException {
        // Any status other than the expected one goes on to build an error message from the body.
        if (response.code() == expectCode) {
            // 正常结果
            return;
        }

        String responseContent = null;
        String errorMsg = null;

        try {
            // Reading the body uses it up, so the response body cannot be read again after this
            // method throws.
            responseContent = response.body().string();
            // If the body is not a JSON object, the IOException is logged at debug level and the
            // raw body text is used instead.
            Map errorMap = fromResponseJson(responseContent, Map.class);
            Object error = errorMap.get("error");

            if (error != null) {
                errorMsg = error.toString();
            }
        } catch (IOException e) {
            LOG.debug("Error: ", e);
        }

        // This fallback also covers a JSON object with no "error" field; if reading the body
        // itself failed, both values are null and the message shows "null".
        if (errorMsg == null) {
            errorMsg = responseContent;
        }

        // For example, a 404 with body {"error":"Key not found"} gives "Error response:
        // <response>, error message: Key not found."
        throw new IOException(String.format("Error response: %s, error message: %s.", response.toString(), errorMsg));
    }
}
