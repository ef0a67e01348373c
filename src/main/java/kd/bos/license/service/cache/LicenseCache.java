/*
 * Reads license data for callers from two places: the installed ISV product numbers come straight
 * from the database, and the rest comes from the process-wide regions of LicenseCacheMrg. It can
 * clear a circuit-breaker entry and turn the group-runtime JSON entries into per-group totals.
 */
package kd.bos.license.service.cache;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.license.api.bean.ISVProdInfo;
import kd.bos.license.bean.LicGroupRuntime;

/**
 * 许可缓存的读取.
 */
public class LicenseCache {

    /**
     * 已安装的ISV产品
     */
    public static List<ISVProdInfo> getAllISVProd() {
        // Each call queries the table afresh, with nothing cached here. An empty table gives an
        // empty list.
        return DB.query(DBRoute.base, "select fnumber from t_lic_isvprod", rs -> {
            List<ISVProdInfo> prods = new ArrayList<>();
            while (rs.next()) {
                prods.add(new ISVProdInfo(rs.getString("fnumber")));
            }
            return prods;
        });
    }

    /**
     * 重置熔断标识
     */
    public static void clearCircuitBreaker(String key) {
        // Removes only this key from the breaker region; the other keys stay.
        LicenseCacheMrg.clearCache(LicenseCacheMrg.getLicenseCircuitBreakerType(), key);
    }

    /**
     * 分组运行时缓存中每个许可分组的总数
     */
    public static Map<Long, Integer> getGroupTotal() {
        Map<Long, Integer> totals = new HashMap<>(16);
        // getCache hands back a copy, so iterating it can't clash with threads writing the live
        // region.
        LicenseCacheMrg.getCache(LicenseCacheMrg.getLicGroupRuntimeType()).forEach((key, json) -> {
            // The entry keyed "version" sits beside the group entries but is not a group. Every
            // other value must parse as LicGroupRuntime JSON; if two entries carry one group id,
            // the later one iterated wins.
            if (!"version".equals(key)) {
                LicGroupRuntime runtime = SerializationUtils.fromJsonString(json, LicGroupRuntime.class);
                totals.put(runtime.getGroupId(), runtime.getTotalCount());
            }
        });
        return totals;
    }
}
