/*
 * Tests the two upgrade hooks of LicenseBitMapUpgradeService on a freshly seeded database. The
 * before hook stores one AES-encrypted license snapshot and loads the group and module runtime
 * caches. The after hook then writes, for each ordinary group, a signed bitmap of user indexes
 * capped at the group's total, using those caches and the scheme in t_perm_encryptionscheme.
 * Failures come back in UpgradeResult rather than as exceptions.
 */
package kd.bos.license.service;

import static kd.bos.license.DbTestSupport.column;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.roaringbitmap.RoaringBitmap;

import com.alibaba.fastjson.JSON;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.license.DbTestSupport;
import kd.bos.license.config.AESUtil;
import kd.bos.license.engine.LicenseUserRelEngine;
import kd.bos.license.service.cache.LicenseCacheMrg;
import kd.bos.service.upgrade.UpgradeResult;

public class LicenseBitMapUpgradeServiceTest {
    private final LicenseBitMapUpgradeService service = new LicenseBitMapUpgradeService();

    @Before
    public void setUp() throws Exception {
        DbTestSupport.freshDatabase();
    }

    private UpgradeResult before() {
        // Every call passes the same version, id, route and SQL file name.
        return service.beforeExecuteSqlWithResult("1.0", "1", "base", "license.sql");
    }

    private UpgradeResult after() {
        return service.afterExecuteSqlWithResult("1.0", "1", "base", "license.sql");
    }

    @Test
    public void beforeStoresOneEncryptedSnapshotAndFillsTheRuntimeCaches() {
        assertTrue(before().isSuccess());
        // Running the hook twice still leaves one snapshot, as asserted below.
        assertTrue(before().isSuccess());

        List<String> data = column("select fdata from T_LIC_Snapshot where fsnapshottype = '2'");
        assertEquals(1, data.size());
        // The product number PN-1 appears only after decryption, never in the stored text.
        assertFalse(data.get(0).contains("PN-1"));
        assertTrue(AESUtil.decrypt(data.get(0)).contains("PN-1"));
        Map<String, String> groups = LicenseCacheMrg.getCache(LicenseCacheMrg.getLicGroupRuntimeType());
        // Group 1001 has a total of 1, which caps its bitmap in
        // afterSignsOneBitmapPerOrdinaryGroupUpToItsTotal.
        assertEquals(1, JSON.parseObject(groups.get("1001")).getIntValue("totalCount"));
        // The "version" entry sits beside the group ids, which is why LicenseCache.getGroupTotal
        // skips it.
        assertTrue(groups.keySet().containsAll(List.of("1002", "1003", "version")));
        Map<String, String> modules = LicenseCacheMrg.getCache(LicenseCacheMrg.getLicModuelRuntimeType());
        assertTrue(modules.keySet().containsAll(List.of("FI", "app-gl")));
        // Modules FI and app-gl are loaded, but app-hr is not.
        assertFalse(modules.containsKey("app-hr"));
    }

    @Test
    public void beforeWithoutTheAesKeyFailsAndStoresNothing() {
        // clearProperty returns the old value for the finally block. That value must be non-null,
        // since System.setProperty throws on null.
        String key = System.clearProperty("license.aesKey");
        try {
            UpgradeResult result = before();
            assertFalse(result.isSuccess());
            // A missing key gives this fixed error text and stores no snapshot.
            assertEquals("please check jdk aes-256。", result.getErrorInfo());
            assertTrue(column("select fid from T_LIC_Snapshot").isEmpty());
        } finally {
            System.setProperty("license.aesKey", key);
        }
    }

    @Test
    public void afterSignsOneBitmapPerOrdinaryGroupUpToItsTotal() {
        // The before hook fills the group totals that the after hook reads.
        before();
        assertTrue(after().isSuccess());

        // Maps user ids to their positions in the bitmaps.
        Map<Long, Integer> index = LicenseUserRelEngine.getUserBitMapIndex(java.util.Set.of(11L, 14L));
        Map<String, byte[]> bitmaps = DB.query(DBRoute.base, "select fgroupid, fbitmap, fsign from T_LIC_GroupBitMap", rs -> {
            Map<String, byte[]> rows = new java.util.HashMap<>();
            while (rs.next()) {
                // Every stored bitmap carries a non-empty signature.
                assertFalse(rs.getString("fsign").isEmpty());
                rows.put(rs.getString("fgroupid"), rs.getBytes("fbitmap"));
            }
            return rows;
        });
        // Group 1002, the feature group in UpdateLicComTest, gets no bitmap.
        assertEquals(java.util.Set.of("1001", "1003"), bitmaps.keySet());
        // Group 1001 has a total of 1, so only the earliest pending user (11) gets in.
        assertEquals(RoaringBitmap.bitmapOf(index.get(11L)), LicenseUserRelEngine.desRoaringBitmapByteArr(bitmaps.get("1001"), "a", 1001L));
        // Group 1003 holds both pending users, 11 and 14.
        assertEquals(RoaringBitmap.bitmapOf(index.get(11L), index.get(14L)), LicenseUserRelEngine.desRoaringBitmapByteArr(bitmaps.get("1003"), "a", 1003L));
        // The bitmap cache keys its version entry as "VERSION", upper case, unlike the group
        // runtime cache's "version".
        assertTrue(LicenseCacheMrg.getCache(LicenseCacheMrg.getType4UserGroupBitMap()).keySet().containsAll(List.of("1001", "1003", "VERSION")));
    }

    @Test
    public void afterWithoutAUsableSignatureSchemeFailsAndKeepsTheBitmaps() {
        before();
        after();
        // These signatures, from the first successful run, are compared after the failing runs.
        List<String> signs = column("select fsign from T_LIC_GroupBitMap order by fgroupid");

        DB.execute(DBRoute.base, "update t_perm_encryptionscheme set fkey = null");
        UpgradeResult noKey = after();
        assertFalse(noKey.isSuccess());
        // A scheme row without a key fails with its own message.
        assertEquals("encryption scheme 1 has no key", noKey.getErrorInfo());

        DB.execute(DBRoute.base, "delete from t_perm_encryptionscheme");
        UpgradeResult noScheme = after();
        assertFalse(noScheme.isSuccess());
        // With no scheme row at all, the signature step reports that signJson is null.
        assertEquals("PermissionServiceHelper.generateSignature get signJson is null.", noScheme.getErrorInfo());
        // Neither failure rewrote the signed bitmaps.
        assertEquals(signs, column("select fsign from T_LIC_GroupBitMap order by fgroupid"));
    }

    @Test
    public void afterWithoutGroupTotalsWritesNoBitmaps() {
        // The static cache outlives the per-test database and may hold totals from an earlier
        // test, so it is cleared to leave no group totals.
        LicenseCacheMrg.clearCache(LicenseCacheMrg.getLicGroupRuntimeType());
        assertTrue(after().isSuccess());
        assertTrue(column("select fid from T_LIC_GroupBitMap").isEmpty());
    }
}
