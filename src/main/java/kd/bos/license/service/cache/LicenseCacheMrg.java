/*
 * Keeps license data in memory as string-to-string maps, one region per type name, shared by the
 * whole process through one static map. The getType methods supply the type names that callers
 * pass in. A region is created on first touch, even by a read. Reads return copies, while writes
 * go straight into the live region.
 */
package kd.bos.license.service.cache;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 许可缓存：按类型分区的键值缓存，本进程内共享.
 */
public class LicenseCacheMrg {
    /**
     * Both levels are ConcurrentHashMaps, so a null type, key or value throws
     * NullPointerException.
     */
    private static final Map<String, Map<String, String>> CACHE = new ConcurrentHashMap<>();

    public static String getLicenseCircuitBreakerType() {
        return "license_circuit_breaker";
    }

    public static String getType4IsvBizObjProd() {
        return "license_isv_bizobj_prod";
    }

    public static String getType4ModuleCtrlVersion() {
        return "license_module_ctrl_version";
    }

    public static String getType4isTemporaryLicense() {
        return "license_temporary";
    }

    public static String getLicGroupRuntimeType() {
        return "license_group_runtime";
    }

    public static String getLicModuelRuntimeType() {
        return "license_module_runtime";
    }

    public static String getType4UserGroupBitMap() {
        return "license_user_group_bitmap";
    }

    private static Map<String, String> region(String type) {
        // computeIfAbsent creates the region atomically, so two threads touching a new type at
        // once share one map.
        return CACHE.computeIfAbsent(type, key -> new ConcurrentHashMap<>());
    }

    /**
     * 返回该类型缓存的副本，无缓存时为空
     */
    public static Map<String, String> getCache(String type) {
        // Later writes don't show in the returned map, and changing it doesn't change the cache.
        return new HashMap<>(region(type));
    }

    public static void putCache(String type, String key, String value) {
        region(type).put(key, value);
    }

    public static void putCache(String type, Map<String, String> values) {
        region(type).putAll(values);
    }

    public static void clearCache(String type) {
        // Drops the whole region; the next access starts a new empty one.
        CACHE.remove(type);
    }

    public static void clearCache(String type, String key) {
        region(type).remove(key);
    }
}
