// Stand-in for the platform's kd.bos.servicehelper.license.LicenseServiceHelper: the model type is the setting
// license.modeType; versions and totals come from the licence tables.
package kd.bos.servicehelper.license;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class LicenseServiceHelper {
    public static int getModeType() {
        return Integer.getInteger("license.modeType", 1);
    }

    public static List<Map<String, String>> getProductInfos() {
        return DB.query(DBRoute.base, "select fproductversion from t_lic_license", rs -> {
            List<Map<String, String>> infos = new ArrayList<>();
            while (rs.next()) {
                infos.add(Map.of("productversion", rs.getString("fproductversion")));
            }
            return infos;
        });
    }

    public static String getProductVersion() {
        List<Map<String, String>> infos = getProductInfos();
        return infos.isEmpty() ? "7.0" : infos.get(0).get("productversion");
    }

    public static int getTotalNumber(String groupId) {
        return DB.query(DBRoute.base, "select coalesce(sum(ftotalcount), 0) total from t_lic_licensedetail where fgroupid = ?",
            new Object[] {Long.valueOf(groupId)}, rs -> rs.next() ? rs.getInt("total") : 0);
    }
}
