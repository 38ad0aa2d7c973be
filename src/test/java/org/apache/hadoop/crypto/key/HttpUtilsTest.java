/*
 * Tests HttpUtils against a MockWebServer. On a 401 the client authenticates with simple auth,
 * retries, and keeps the token cookie for later calls. A token refused again ends with the 401.
 * Server failures become IOExceptions carrying the server's error text. Each test gets a fresh
 * server and a Configuration without defaults, so simple auth is chosen. tearDown closes the
 * client before stopping the server.
 */
package org.apache.hadoop.crypto.key;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.util.Collections;
import java.util.Map;

import okhttp3.Response;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.apache.hadoop.conf.Configuration;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class HttpUtilsTest {

    /**
     * The quotes are part of the value the server sends in Set-Cookie.
     */
    private static final String TOKEN = "\"u=root&p=root&t=simple&s=abc=\"";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final MockWebServer server = new MockWebServer();

    private Configuration conf;

    @Before
    public void setUp() throws Exception {
        server.start();
        conf = new Configuration(false);
        // Points this key at the per-test temporary folder, so nothing is shared between tests.
        conf.set("hadoop.kms.proxy.cache.dir", folder.getRoot().getAbsolutePath());
    }

    @After
    public void tearDown() throws Exception {
        HttpUtils.closeHttpClient();
        server.shutdown();
    }

    private void init() throws Exception {
        HttpUtils.initHttpClient(URI.create("kms://http@localhost:" + server.getPort() + "/kms"), conf);
    }

    /** Answers like a KMS with simple authentication: 401 and a cleared cookie until authenticated. */
    private static Dispatcher simpleAuth(boolean acceptToken) {
        return new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                String cookie = request.getHeader("Cookie");
                // Only the authenticator's request carries user.name. It is answered with 200 and
                // the token cookie.
                if (request.getRequestUrl().queryParameter("user.name") != null) {
                    return new MockResponse().addHeader("Set-Cookie", "hadoop.auth=" + TOKEN + "; HttpOnly");
                }
                // With acceptToken false, even a request with the token is refused. This drives
                // the give-up path.
                if (acceptToken && cookie != null && cookie.contains("u=root")) {
                    // Echoes the body with 201, so the test can compare the returned JSON with the
                    // map it sent.
                    return new MockResponse().setResponseCode(201).setBody(request.getBody().readUtf8());
                }
                return new MockResponse().setResponseCode(401).addHeader("WWW-Authenticate", "PseudoAuth")
                        .addHeader("Set-Cookie", "hadoop.auth=; HttpOnly");
            }
        };
    }

    @Test
    public void authenticatesThenKeepsTheCookie() throws Exception {
        server.setDispatcher(simpleAuth(true));
        init();
        Map<String, Object> key = Collections.singletonMap("name", "k1");

        try (Response response = HttpUtils.httpPost("keys", HttpUtils.toJson(key))) {
            assertEquals(key, HttpUtils.fromResponseJson(response, 201));
        }
        // Requests in order: the POST refused with 401, the authenticator's OPTIONS call, then the
        // retried POST with the cookie.
        assertEquals("/kms/v1/keys", server.takeRequest().getPath());
        assertEquals("OPTIONS", server.takeRequest().getMethod());
        assertTrue(server.takeRequest().getHeader("Cookie").contains("u=root"));

        // The jar sends the token on later calls without another 401.
        try (Response response = HttpUtils.httpPost("keys", HttpUtils.toJson(key))) {
            assertEquals(201, response.code());
        }
        // Three for the first call plus one, so the second POST succeeded without a new 401.
        assertEquals(4, server.getRequestCount());
    }

    @Test
    public void reportsFailures() throws Exception {
        try {
            // The part before @ names the URL protocol, as http does in init. "nosuch" is none, so
            // no URL can be made.
            HttpUtils.initHttpClient(URI.create("kms://nosuch@localhost/kms"), conf);
            fail("a URI with no valid URL was accepted");
        } catch (MalformedURLException expected) {
            // refused
        }

        server.setDispatcher(simpleAuth(false));
        init();
        // A token that is refused too ends the retries.
        try (Response response = HttpUtils.httpGet("keys/names")) {
            // Sequence: GET refused, authentication succeeds, retried GET refused again. The
            // retry's 401 has a prior response, so the Authenticator returns null.
            assertEquals(401, response.code());
        }

        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // Paths ending in "json" fail with a JSON body holding an error field; the others
                // fail with plain text.
                return request.getPath().endsWith("json")
                        ? new MockResponse().setResponseCode(500).setBody("{\"error\": \"key k1 not found\"}")
                        : new MockResponse().setResponseCode(500).setBody("plain failure");
            }
        });
        assertEquals("key k1 not found", failure("json"));
        assertEquals("plain failure", failure("text"));
    }

    private static String failure(String url) throws IOException {
        try (Response response = HttpUtils.httpGet(url)) {
            HttpUtils.checkResponse(response);
        } catch (IOException e) {
            String message = e.getMessage();
            // "error message: " is 15 characters long. The message's final character is dropped,
            // so only the server's text remains.
            return message.substring(message.indexOf("error message: ") + 15, message.length() - 1);
        }
        // Reached only when checkResponse accepted the response.
        throw new AssertionError("no failure for " + url);
    }
}
