/*
 * Checks an RSA signature made with SHA-256 over the UTF-8 bytes of a string.
 */
package kd.bos.license.config;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

/**
 * RSA 验签.
 */
public class RSAUtil {
    /**
     * @param data      被签名的数据
     * @param publicKey Base64 的 X.509 公钥
     * @param sign      Base64 的签名
     */
    public static boolean verify(String data, String publicKey, String sign) throws Exception {
        Signature signature = Signature.getInstance("SHA256withRSA");
        // The public key is decoded from Base64 as X.509 data; bad Base64 or an unreadable key
        // throws instead of returning false.
        signature.initVerify(KeyFactory.getInstance("RSA")
            .generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(publicKey))));
        signature.update(data.getBytes(StandardCharsets.UTF_8));
        return signature.verify(Base64.getDecoder().decode(sign));
    }
}
