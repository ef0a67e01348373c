/*
 * XORs bytes with a repeating key, wraps text in a string element and reads it back.
 */
package kd.bos.license.config;

import org.dom4j.DocumentHelper;

/**
 * 一次一密：与密钥逐字节异或；文本以 xml 包装传递.
 */
public class OneTimePadUtil {
    public static byte[] xor(byte[] data, byte[] key) {
        byte[] result = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            // The key wraps around through i % key.length: 5 data bytes and a 2-byte key use key
            // bytes 0, 1, 0, 1, 0. Running xor twice with the same key restores the data, and an
            // empty key throws ArithmeticException.
            result[i] = (byte) (data[i] ^ key[i % key.length]);
        }
        return result;
    }

    public static String processObject2Xml(String text) {
        return DocumentHelper.createDocument(DocumentHelper.createElement("string").addText(text)).asXML();
    }

    public static Object processXml2Object(String xml) {
        try {
            return DocumentHelper.parseText(xml).getRootElement().getText();
        } catch (Exception e) {
            throw new IllegalArgumentException("not an xml string", e);
        }
    }
}
