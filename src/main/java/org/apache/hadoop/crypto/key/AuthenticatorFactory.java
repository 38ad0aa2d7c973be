/*
 * Builds an okhttp Authenticator that answers a 401 by running hadoop-auth client authentication
 * against the refused URL, then retries the same request once. The choice between Kerberos and
 * simple authentication is read from the configuration once, when the Authenticator is built. The
 * token goes into the caller's CookieJar, which the client then reads for the retry and for later
 * requests. A second 401, an unset token or a failed authentication ends the attempt.
 */
package org.apache.hadoop.crypto.key;

import java.io.IOException;
import java.net.URL;
import java.security.PrivilegedExceptionAction;
import java.util.Collections;

import okhttp3.Authenticator;
import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.Request;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.CommonConfigurationKeysPublic;
import org.apache.hadoop.security.UserGroupInformation;
import org.apache.hadoop.security.authentication.client.AuthenticatedURL;
import org.apache.hadoop.security.authentication.client.AuthenticationException;
import org.apache.hadoop.security.authentication.client.KerberosAuthenticator;
import org.apache.hadoop.security.authentication.client.PseudoAuthenticator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 鉴权工厂：收到401时通过hadoop-auth的客户端鉴权获得hadoop.auth令牌，存入CookieJar后重试一次。
 */
public final class AuthenticatorFactory {

    private static final Logger LOG = LoggerFactory.getLogger(AuthenticatorFactory.class);

    private AuthenticatorFactory() {
        // nothing
    }

    /**
     * 获得okhttp的Authenticator
     *
     * @param conf 配置对象，hadoop.security.authentication为kerberos时使用Kerberos鉴权，否则使用simple鉴权
     * @param cookieJar 保存hadoop.auth cookie的CookieJar
     * @return 返回Authenticator对象
     */
    public static Authenticator getAuthenticator(Configuration conf, CookieJar cookieJar) {
        // Any other value in any letter case, including the simple default for an unset key,
        // selects PseudoAuthenticator.
        final boolean kerberos = "kerberos".equalsIgnoreCase(
                conf.get(CommonConfigurationKeysPublic.HADOOP_SECURITY_AUTHENTICATION, "simple"));

        return (route, response) -> {
            // The request already carried a token and was refused again: give up.
            if (response.priorResponse() != null) {
                LOG.warn("Authentication failed for {}.", response.request().url());
                // Returning null makes okhttp give this 401 to the caller instead of retrying.
                return null;
            }
            Request request = response.request();
            URL url = request.url().url();
            AuthenticatedURL.Token token = new AuthenticatedURL.Token();
            // A fresh authenticator and token are made for each 401, so nothing carries over
            // between attempts.
            org.apache.hadoop.security.authentication.client.Authenticator authenticator =
                    kerberos ? new KerberosAuthenticator() : new PseudoAuthenticator();
            try {
                // Runs as the current Hadoop user, so Kerberos uses that user's credentials.
                UserGroupInformation.getCurrentUser().doAs((PrivilegedExceptionAction<Void>) () -> {
                    try {
                        authenticator.authenticate(url, token);
                    } catch (AuthenticationException e) {
                        // Wrapping lets the failure leave doAs and the okhttp callback, which may
                        // only throw IOException.
                        throw new IOException("Failed to authenticate to " + url, e);
                    }
                    return null;
                });
            } catch (InterruptedException e) {
                // Keeps the interrupt flag set before the interruption becomes an IOException.
                Thread.currentThread().interrupt();
                throw new IOException(e);
            }
            if (!token.isSet()) {
                return null;
            }
            // The jar replaces any Cookie header of the request, so the token goes into the jar,
            // in place of the cleared cookie that came with the 401.
            Cookie cookie = Cookie.parse(request.url(), AuthenticatedURL.AUTH_COOKIE + "=\"" + token + "\"");
            cookieJar.saveFromResponse(request.url(), Collections.singletonList(cookie));
            // The reply to this retry has priorResponse set, which is how the check above stops a
            // second round.
            return request;
        };
    }
}
