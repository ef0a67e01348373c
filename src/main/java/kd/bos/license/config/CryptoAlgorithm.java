/*
 * Declares encryption and decryption of whole byte arrays, one method for each direction.
 */
package kd.bos.license.config;

/**
 * 加解密算法.
 */
public interface CryptoAlgorithm {
    byte[] encrypt(byte[] bytes);

    byte[] decrypt(byte[] bytes);
}
