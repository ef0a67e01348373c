/*
 * Gives each user a fixed position in licence bitmaps, stored in t_lic_userbitmapindex, and
 * converts RoaringBitmap objects to bytes and back. getUserBitMapIndex reads every stored index,
 * assigns new ones and writes only the new pairs.
 */
package kd.bos.license.engine;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDException;

import org.roaringbitmap.RoaringBitmap;

/**
 * 用户与许可位图：每个用户在位图中的固定位置，保存在 t_lic_userbitmapindex.
 */
public class LicenseUserRelEngine {

    /**
     * 用户的位图索引；没有索引的用户依次取已用的最大索引之后的位置
     */
    public static synchronized Map<Long, Integer> getUserBitMapIndex(Set<Long> userIds) {
        Map<Long, Integer> all = DB.query(DBRoute.base, "select fuserid, findex from t_lic_userbitmapindex", rs -> {
            Map<Long, Integer> indexes = new HashMap<>();
            while (rs.next()) {
                indexes.put(rs.getLong("fuserid"), rs.getInt("findex"));
            }
            return indexes;
        });
        // New indexes start one past the largest stored, or at 0 when the table is empty, and gaps
        // are never filled. With 11→0 and 12→3 stored, asking for 12, 13 and 14 keeps 3 and gives
        // 4 and 5 in set order.
        int next = all.values().stream().mapToInt(Integer::intValue).max().orElse(-1) + 1;
        Map<Long, Integer> result = new HashMap<>(userIds.size());
        List<Object[]> params = new ArrayList<>();
        for (Long userId : userIds) {
            Integer index = all.get(userId);
            if (index == null) {
                index = next++;
                params.add(new Object[] {userId, index});
            }
            result.put(userId, index);
        }
        // New pairs go in one batch; an empty set still reads the table but writes nothing.
        if (!params.isEmpty()) {
            DB.executeBatch(DBRoute.base, "insert into t_lic_userbitmapindex (fuserid, findex) values (?, ?)", params);
        }
        return result;
    }

    public static byte[] serRoaringBitmap(RoaringBitmap bitmap) {
        // The buffer is sized to serializedSizeInBytes, so its backing array holds exactly the
        // serialized bytes.
        ByteBuffer buffer = ByteBuffer.allocate(bitmap.serializedSizeInBytes());
        bitmap.serialize(buffer);
        return buffer.array();
    }

    public static RoaringBitmap desRoaringBitmapByteArr(byte[] bytes, String accountId, Long groupId) {
        RoaringBitmap bitmap = new RoaringBitmap();
        try {
            bitmap.deserialize(ByteBuffer.wrap(bytes));
        } catch (Exception e) {
            // A deserialize failure is rethrown as a KDException that names the account and the
            // group.
            throw new KDException("account " + accountId + ", group " + groupId + ": bad bitmap, " + e.getMessage());
        }
        return bitmap;
    }
}
