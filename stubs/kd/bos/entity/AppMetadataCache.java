// Stand-in for the platform's kd.bos.entity.AppMetadataCache: the applications of t_meta_bizapp on the meta route.
package kd.bos.entity;

import java.util.HashMap;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class AppMetadataCache {
    /** Application id to number. */
    public static Map<String, String> getAppNumbers() {
        return DB.query(DBRoute.meta, "select fid, fnumber from t_meta_bizapp", rs -> {
            Map<String, String> numbers = new HashMap<>();
            while (rs.next()) {
                numbers.put(rs.getString("fid"), rs.getString("fnumber"));
            }
            return numbers;
        });
    }

    /** Application number to application. */
    public static Map<String, AppInfo> getAllAppInfo() {
        Map<String, AppInfo> apps = new HashMap<>();
        getAppNumbers().forEach((id, number) -> apps.put(number, new AppInfo(id)));
        return apps;
    }

    public static AppInfo getAppInfo(String number) {
        return getAllAppInfo().get(number);
    }
}
