package kd.bos.license.config;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;

/**
 * 控制清单的加密密钥. The key is not had here: every call refuses.
 */
public class RSA {
    public static String pkey() {
        throw new KDException(BosErrorCode.configNotFound, "license control key is not available");
    }
}
