// Stand-in for the platform's kd.bos.servicehelper.permission.PermissionServiceHelper: signs each value with
// HmacSHA256 under the key of the encryption scheme in t_perm_encryptionscheme.
package kd.bos.servicehelper.permission;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import com.alibaba.fastjson.JSONObject;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class PermissionServiceHelper {
    public static JSONObject generateSignature(Map<String, String> values, Long schemeId) {
        JSONObject result = new JSONObject();
        String key = DB.query(DBRoute.base, "select fkey from t_perm_encryptionscheme where fid = ?", new Object[] {schemeId},
            rs -> rs.next() ? rs.getString("fkey") : null);
        if (key == null || key.isEmpty()) {
            result.put("success", false);
            result.put("description", "encryption scheme " + schemeId + " has no key");
            return result;
        }
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            JSONObject data = new JSONObject();
            values.forEach((k, v) -> data.put(k, Base64.getEncoder().encodeToString(mac.doFinal(v.getBytes(StandardCharsets.UTF_8)))));
            result.put("success", true);
            result.put("data", data);
        } catch (Exception e) {
            result.put("success", false);
            result.put("description", e.getMessage());
        }
        return result;
    }
}
