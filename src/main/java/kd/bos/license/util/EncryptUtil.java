package kd.bos.license.util;

import java.io.ByteArrayInputStream;
import java.util.Base64;
import java.util.zip.GZIPInputStream;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;

/**
 * 控制清单的解密、解压和密钥. The keys of the control lists are not had here: decryptString refuses and getKey
 * answers no key.
 */
public class EncryptUtil {

    public static String decryptString(String encry) {
        throw new KDException(BosErrorCode.configNotFound, "license control key is not available");
    }

    /**
     * Base64 的 gzip 数据解压
     */
    public static byte[] unzipString(String zipped) throws Exception {
        try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(zipped)))) {
            return in.readAllBytes();
        }
    }

    /**
     * 命名的公钥；此处没有，返回 null
     */
    public static String getKey(String name) {
        return null;
    }
}
