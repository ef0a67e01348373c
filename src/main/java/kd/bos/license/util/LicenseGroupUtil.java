/*
 * Reads license groups from t_lic_group as id-to-name maps, filtered either by type in the SQL or
 * by a set of ids in memory.
 */
package kd.bos.license.util;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * 许可分组.
 */
public class LicenseGroupUtil {

    /**
     * 该类型的许可分组：分组id → 名称；类型 "2" 为特性分组
     */
    public static Map<String, String> getLicenseGroup(String type) {
        // The type is bound as a parameter, and ids are kept as strings here, unlike in
        // getAllGroupIdAndName, which keys by Long.
        return DB.query(DBRoute.base, "select fid, fname from t_lic_group where ftype = ?", new Object[] {type}, rs -> {
            Map<String, String> groups = new HashMap<>(16);
            while (rs.next()) {
                groups.put(rs.getString("fid"), rs.getString("fname"));
            }
            return groups;
        });
    }

    /**
     * 分组id → 名称；groupIds 为 null 时为全部分组
     */
    public static Map<Long, String> getAllGroupIdAndName(Set<Long> groupIds) {
        return DB.query(DBRoute.base, "select fid, fname from t_lic_group", rs -> {
            Map<Long, String> groups = new HashMap<>(16);
            while (rs.next()) {
                // Every row is read and then filtered in Java. A null set keeps all groups, while
                // an empty set gives an empty map.
                if (groupIds == null || groupIds.contains(rs.getLong("fid"))) {
                    groups.put(rs.getLong("fid"), rs.getString("fname"));
                }
            }
            return groups;
        });
    }
}
