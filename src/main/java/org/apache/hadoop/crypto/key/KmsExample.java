/*
 * Creates, lists, reads the metadata of and deletes one key on a KMS through HttpUtils' static
 * calls. These calls run between initHttpClient and closeHttpClient. args[0] is the provider URI
 * and args[1] the key name. The new key is AES/CTR/NoPadding with length 128. Every Response is
 * closed by try-with-resources.
 */
package org.apache.hadoop.crypto.key;

import java.net.HttpURLConnection;
import java.net.URI;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Response;

import org.apache.hadoop.conf.Configuration;

/**
 * 示例：通过HttpUtils在KMS上创建密钥、列出密钥名、读取元数据、删除密钥。<br/>
 * 参数：KMS的provider URI（如 kms://http@localhost:9600/kms）和密钥名。
 */
public class KmsExample {

    public static void main(String[] args) throws Exception {
        HttpUtils.initHttpClient(URI.create(args[0]), new Configuration());
        String name = args[1];
        try {
            Map<String, Object> key = new HashMap<>();
            key.put("name", name);
            key.put("cipher", "AES/CTR/NoPadding");
            key.put("length", 128);
            try (Response response = HttpUtils.httpPost("keys", HttpUtils.toJson(key))) {
                // The created key is read with HTTP 201 (Created) passed as the expected status.
                System.out.println("created: " + HttpUtils.fromResponseJson(response, HttpURLConnection.HTTP_CREATED));
            }
            try (Response response = HttpUtils.httpGet("keys/names")) {
                HttpUtils.checkResponse(response);
                System.out.println("names: " + HttpUtils.fromResponseJson(response, List.class));
            }
            try (Response response = HttpUtils.httpGet("key/" + name + "/_metadata")) {
                System.out.println("metadata: " + HttpUtils.fromResponseJson(response));
            }
            try (Response response = HttpUtils.httpDelete("key/" + name)) {
                HttpUtils.checkResponse(response);
                System.out.println("deleted: " + name);
            }
        } finally {
            // Runs even when a call throws, so the client set up by initHttpClient is always
            // closed.
            HttpUtils.closeHttpClient();
        }
    }
}
