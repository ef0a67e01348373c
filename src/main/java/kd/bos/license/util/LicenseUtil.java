/*
 * Reads two license settings from JVM system properties and compares dotted numeric version
 * strings.
 */
package kd.bos.license.util;

import java.util.HashMap;
import java.util.Map;

/**
 * 许可设置与版本比较. Settings: license.highAvailability, license.uniqueField.
 */
public class LicenseUtil {

    public static boolean isHighAvailabilityMode() {
        // True only when the property equals "true", ignoring case; unset gives false.
        return Boolean.getBoolean("license.highAvailability");
    }

    /**
     * 用户唯一特征：fieldNum 为 username、email 或 phone
     */
    public static Map<String, String> getUniqueCharacteristic() {
        Map<String, String> characteristic = new HashMap<>(2);
        // An unset property gives an empty fieldNum rather than null.
        characteristic.put("fieldNum", System.getProperty("license.uniqueField", ""));
        return characteristic;
    }

    /**
     * version 高于 other 时为 true，如 "8.0.1" 高于 "8.0"
     */
    public static boolean compareVersion(String version, String other) {
        String[] a = version.split("\\.");
        String[] b = other.split("\\.");
        // The shorter version is padded with zeros. For "8.0.1" against "8.0": 8=8, then 0=0, then
        // 1>0, so the result is true. Equal versions such as "8.0" and "8.0.0" give false, and a
        // non-numeric part throws NumberFormatException.
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int x = i < a.length ? Integer.parseInt(a[i]) : 0;
            int y = i < b.length ? Integer.parseInt(b[i]) : 0;
            if (x != y) {
                return x > y;
            }
        }
        return false;
    }
}
