/*
 * Builds the HTTP headers for statistics requests: a request ID derived from the payload, an
 * RSA-protected copy of the sign, the current token when present, and the form content type.
 */
package com.gl.reonlinegame.statistics;

import android.util.Base64;

import com.gl.reonlinegame.statistics.manager.StatisticsManager;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;

public class HeaderBuilder {

    public static Map<String, String> buildHeaders(String encryptedSign, String data, String encrypted) {

        // reqID is the lowercase MD5 of the encrypted body, "###" and the plain JSON, so identical
        // payloads get the same ID.
        String reqId = DigestUtils.md5(encrypted + "###" + data).toLowerCase();

        HashMap<String, String> headers = new HashMap<>();
        if (reqId != null && !reqId.isEmpty()) {
            headers.put("reqID", reqId);
        }
        String sign = null;
        try {
            String rsaPublicKey = CryptoUtils.getRsaPublicKey();
            byte[] publicKeyBytes = Base64.decode(rsaPublicKey, Base64.NO_WRAP);
            X509EncodedKeySpec x509KeySpec = new X509EncodedKeySpec(publicKeyBytes);
            //使用RSA公钥加密
            final KeyFactory factory = KeyFactory.getInstance("RSA");
            final PublicKey publicKey = factory.generatePublic(x509KeySpec);
            byte[] signBytes = encryptedSign.getBytes(StandardCharsets.UTF_8);
            // The pieces concatenate to RSA/ECB/PKCS1Padding; with PKCS#1 v1.5 padding, the input
            // must be at most the key's byte length minus 11.
            Cipher cipher = Cipher.getInstance("RSA" + "/ECB/PKCS" + "1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, publicKey);
            final byte[] encrypt = cipher.doFinal(signBytes);
            sign = new String(Base64.encode(encrypt, Base64.NO_WRAP));
        } catch (Exception ex) {
        }
        // Any failure in the RSA step leaves sign null, so the request goes out without reqTag
        // instead of failing.
        if (sign != null && !sign.isEmpty()) {
            headers.put("reqTag", sign);
        }

        String token = StatisticsManager.getInstance().getToken();
        if (token != null && !token.isEmpty()) {
            headers.put("token", token);
        }
        headers.put("Content-Type", "application/x-www-form-urlencoded");
        return headers;
    }


}
