/*
 * Provides a Hadoop credential provider for the "encryptlocaljceks" scheme that hands all keystore
 * work to a local JCEKS provider built from a rewritten URI and a copied configuration. The nested
 * Factory answers only for this scheme and returns one shared instance built on the first matching
 * call. Credentials passed to createCredentialEntry arrive encrypted and are decrypted with
 * CrypterUtil before being stored. Reads, alias listing, deletes and flush are forwarded
 * unchanged.
 */
package com.huawei.hadoop.adapter.security;

import com.huawei.hadoop.security.crypter.CrypterUtil;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.security.alias.CredentialProvider;
import org.apache.hadoop.security.alias.CredentialProviderFactory;
import org.apache.hadoop.security.alias.LocalJavaKeyStoreProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 功能：<br/>
 * 与{@link org.apache.hadoop.security.alias.LocalJavaKeyStoreProvider}区别是密码文件是加密存储的。<br/>
 * 写入的凭据为加密串，存储前先解密。
 */
public class EncryptLocalJavaKeyStoreProvider extends CredentialProvider {

    private static final Logger LOG = LoggerFactory.getLogger(EncryptLocalJavaKeyStoreProvider.class);

    /**
     * scheme名称
     */
    public static final String SCHEME_NAME = "encryptlocaljceks";

    /**
     * 加密存储的密码文件
     */
    public static final String ENCRYPT_PASSWORD_FILE_KEY = "hadoop.security.credstore.java-keystore-provider.encrypt-password-file";

    /**
     * The JDK-keystore-backed provider factory from Hadoop; it builds the delegate in the
     * constructor.
     */
    private static final LocalJavaKeyStoreProvider.Factory LOCAL_FACTORY = new LocalJavaKeyStoreProvider.Factory();

    /**
     * The delegate that every override forwards to; it is set once in the constructor.
     */
    private final CredentialProvider localJavaKeyStoreProvider;

    /**
     * 单例对象
     */
    private static volatile EncryptLocalJavaKeyStoreProvider singleInstance;

    /**
     * 返回单例对象
     * 
     * @param uri 正常语法的URI
     * @param conf 配置对象
     * @return 返回单例对象
     * @throws IOException
     */
    private static EncryptLocalJavaKeyStoreProvider getInstance(URI uri, Configuration conf) throws IOException {
        // Later calls return the first instance as is, so the uri and conf of those calls are
        // ignored.
        if (singleInstance == null) {
            // 第一次初始化这个对象
            LOG.info("first init EncryptLocalJavaKeyStoreProvider.");
            // The second null check under the class lock keeps two racing first callers from each
            // building an instance; volatile makes the finished object visible to the unlocked
            // first check.
            synchronized (EncryptLocalJavaKeyStoreProvider.class) {
                if (singleInstance == null) {
                    singleInstance = new EncryptLocalJavaKeyStoreProvider(uri, conf);
                }
            }
        }
        return singleInstance;
    }

    /**
     * 构造方法。<br/>
     * 
     * @param uri 正常语法的URI
     * @param conf 配置对象
     * @throws IOException
     */
    private EncryptLocalJavaKeyStoreProvider(URI uri, Configuration conf) throws IOException {
        // 复制一份配置对象，避免影响主干流程
        Configuration newConf = new Configuration(conf);

        // This key must be set, because the File constructor throws NullPointerException on a null
        // path.
        String encryptPasswordFileStr = newConf.get(ENCRYPT_PASSWORD_FILE_KEY);
        File encryptPasswordFile = new File(encryptPasswordFileStr);

        // Only the last path part is handed on, for example "/opt/conf/pw.enc" becomes "pw.enc";
        // this change is made on the copy, so the caller's Configuration keeps its value.
        newConf.set("hadoop.security.credstore.java-keystore-provider.password-file", encryptPasswordFile.getName());

        String newURI = StringUtils.replace(uri.toString(), SCHEME_NAME, "localjceks");
        localJavaKeyStoreProvider = LOCAL_FACTORY.createProvider(URI.create(newURI), newConf);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void flush() throws IOException {
        localJavaKeyStoreProvider.flush();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public CredentialEntry getCredentialEntry(String name) throws IOException {
        return localJavaKeyStoreProvider.getCredentialEntry(name);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<String> getAliases() throws IOException {
        return localJavaKeyStoreProvider.getAliases();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public CredentialEntry createCredentialEntry(String name, char[] credential) throws IOException {
        // The incoming chars are taken as the encrypted form; only the decrypted plaintext reaches
        // the delegate keystore.
        String encryptStr = String.valueOf(credential);
        String decryptStr = CrypterUtil.decrypt(encryptStr);

        return localJavaKeyStoreProvider.createCredentialEntry(name, decryptStr.toCharArray());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void deleteCredentialEntry(String name) throws IOException {
        localJavaKeyStoreProvider.deleteCredentialEntry(name);
    }

    /**
     * 工厂对象
     */
    public static class Factory extends CredentialProviderFactory {

        @Override
        public CredentialProvider createProvider(URI providerName, Configuration conf) throws IOException {
            // Returning null for any other scheme lets Hadoop's provider lookup move on to other
            // factories.
            return SCHEME_NAME.equals(providerName.getScheme()) ? getInstance(providerName, conf) : null;
        }
    }

}
