package org.apache.hadoop.crypto.key;

import java.io.IOException;
import java.net.URL;
import java.security.PrivilegedExceptionAction;

import okhttp3.Authenticator;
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
 * 鉴权工厂：收到401时通过hadoop-auth的客户端鉴权获得hadoop.auth令牌，带着该cookie重试一次。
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
     * @return 返回Authenticator对象
     */
    public static Authenticator getAuthenticator(Configuration conf) {
        final boolean kerberos = "kerberos".equalsIgnoreCase(
                conf.get(CommonConfigurationKeysPublic.HADOOP_SECURITY_AUTHENTICATION, "simple"));

        return (route, response) -> {
            // The request already carried a token and was refused again: give up.
            if (response.priorResponse() != null) {
                LOG.warn("Authentication failed for {}.", response.request().url());
                return null;
            }
            Request request = response.request();
            URL url = request.url().url();
            AuthenticatedURL.Token token = new AuthenticatedURL.Token();
            org.apache.hadoop.security.authentication.client.Authenticator authenticator =
                    kerberos ? new KerberosAuthenticator() : new PseudoAuthenticator();
            try {
                UserGroupInformation.getCurrentUser().doAs((PrivilegedExceptionAction<Void>) () -> {
                    try {
                        authenticator.authenticate(url, token);
                    } catch (AuthenticationException e) {
                        throw new IOException("Failed to authenticate to " + url, e);
                    }
                    return null;
                });
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IOException(e);
            }
            if (!token.isSet()) {
                return null;
            }
            return request.newBuilder().header("Cookie", AuthenticatedURL.AUTH_COOKIE + "=" + token).build();
        };
    }
}
