/*
 * Tests LicenseConfigHelper against a fresh database, with the ISV circuit-breaker region cleared
 * before each test and license.modeType cleared after each one. It covers an ISV control list that
 * can't be verified, the breaker being reset when no ISV product is installed, model type 4 with a
 * control file that can't be parsed, and the encrypted-string helpers refusing to work.
 */
package kd.bos.license.config;

import static kd.bos.license.DbTestSupport.column;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.license.DbTestSupport;
import kd.bos.license.service.cache.LicenseCacheMrg;

public class LicenseConfigHelperTest {
    private static final String BREAKER = LicenseCacheMrg.getLicenseCircuitBreakerType();

    @Before
    public void setUp() throws Exception {
        DbTestSupport.freshDatabase();
        // The breaker region lives in a static map that outlives the per-test database, so an
        // entry left by one test would leak into the next.
        LicenseCacheMrg.clearCache(BREAKER);
    }

    @After
    public void tearDown() {
        // System properties are JVM-wide, so a model type left set would change every later test.
        System.clearProperty("license.modeType");
    }

    @Test
    public void unverifiedIsvListIsRefusedLoggedAndTripsTheBreaker() {
        LicenseConfig config = LicenseConfigHelper.getLicenseConfigImpl();

        // With the seeded ISV products, the list can't be verified, so both collections come back
        // empty rather than the call throwing.
        assertTrue(config.getAppBizObjGroupCol().isEmpty());
        assertTrue(config.getLastestAppBizObjGroupCol().isEmpty());
        // The refusal trips the breaker by storing DATA_LOADED under isvCtrl.
        assertEquals("DATA_LOADED", LicenseCacheMrg.getCache(BREAKER).get("isvCtrl"));
        // Exactly one application log row is written for lic_license.
        assertEquals(1, column("select fid from t_log_app where fbizobjid = 'lic_license'").size());
    }

    @Test
    public void withoutIsvProductsTheBreakerIsCleared() {
        DB.execute(DBRoute.base, "delete from t_lic_isvprod");
        // The breaker is set beforehand so that the test can show the call removes it.
        LicenseCacheMrg.putCache(BREAKER, "isvCtrl", "DATA_LOADED");
        LicenseConfigHelper.getLicenseConfigImpl();

        assertFalse(LicenseCacheMrg.getCache(BREAKER).containsKey("isvCtrl"));
        // With nothing to verify, no log row is written.
        assertTrue(column("select fid from t_log_app").isEmpty());
    }

    @Test
    public void serviceAnswersWithTheConfiguration() {
        assertTrue(LicenseConfigHelper.getLicenseConfig() instanceof LicenseConfig);
    }

    @Test
    public void modelType4WithoutItsControlFilesThrowsConfigNotFound() {
        // The property is read during the call, so setting it here is enough.
        System.setProperty("license.modeType", "4");
        KDException e = assertThrows(KDException.class, LicenseConfigHelper::getLicenseConfigImpl);
        assertEquals(BosErrorCode.configNotFound, e.getErrorCode());
        assertTrue(e.getMessage().contains("Can't parse license configfile"));
    }

    @Test
    public void encryptedStringHelpersRefuseWithoutTheKey() {
        // KDException is accepted here as a RuntimeException; all three helpers refuse.
        assertThrows(RuntimeException.class, () -> LicenseConfigHelper.EncryStringToString("<string>x</string>"));
        assertThrows(RuntimeException.class, () -> LicenseConfigHelper.EncryStringToByte("x"));
        assertThrows(RuntimeException.class, () -> LicenseConfigHelper.StringToEncryString("x"));
    }
}
