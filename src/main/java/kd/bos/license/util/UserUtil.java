/*
 * Loads users by id from t_sec_user in one query, binding one placeholder per id, and maps each
 * row to a User with its two flags turned into booleans.
 */
package kd.bos.license.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.license.bean.User;

/**
 * 用户.
 */
public class UserUtil {

    /**
     * 这些用户的信息及人员启用、用户禁用状态
     */
    public static List<User> getUserListBySet(Set<Long> userIds) {
        // One "?" per id: for ids {5, 7}, marks is "?,?", and toArray supplies the values in the
        // same order.
        String marks = String.join(",", Collections.nCopies(userIds.size(), "?"));
        return DB.query(DBRoute.base, "select fid, fname, fphone, femail, fenable, fforbidden from t_sec_user where fid in ("
            + marks + ")", userIds.toArray(), rs -> {
                // Ids with no row are simply absent, and the list follows the database's row
                // order, not the set's.
                List<User> users = new ArrayList<>(userIds.size());
                while (rs.next()) {
                    User user = new User();
                    user.setUserId(rs.getLong("fid"));
                    user.setUserName(rs.getString("fname"));
                    user.setPhone(rs.getString("fphone"));
                    user.setEmail(rs.getString("femail"));
                    // Only the exact text "1" counts as set; null or any other value gives false.
                    user.setEnable("1".equals(rs.getString("fenable")));
                    user.setForbidden("1".equals(rs.getString("fforbidden")));
                    users.add(user);
                }
                return users;
            });
    }
}
