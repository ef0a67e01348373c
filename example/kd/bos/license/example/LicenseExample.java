// The start of this library: does the platform's part (settings, request context, schema and sample data on H2),
// then runs each job of the licence module through its own classes and prints what came back.
package kd.bos.license.example;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.license.UpdateLicCom;
import kd.bos.license.bean.LicenseSyncDetailLog;
import kd.bos.license.bean.LicenseSyncLog;
import kd.bos.license.bean.updatelic.UserLicenseGroup;
import kd.bos.license.config.LicenseConfig;
import kd.bos.license.config.LicenseConfigHelper;
import kd.bos.license.service.LicenseBitMapUpgradeService;
import kd.bos.license.service.cache.LicenseCacheMrg;
import kd.bos.service.upgrade.UpgradeResult;

/**
 * Sets the database URL and the license.aesKey setting, binds a request context and builds the
 * schema with an H2 script. It then fills the tables from SEED and writes an ISV model file and
 * control file beside kdservice.properties. main runs seven numbered steps in fixed order:
 * assignment checks on the normal and trial tables, a check of caller-supplied rows, loading and
 * serving the control list, three encrypted-string helpers, and the bitmap upgrade before and
 * after its SQL. After each step it prints the rows or cache contents left behind, so setUp must
 * precede seed and seed must precede the steps.
 */
public class LicenseExample {
    /**
     * Run in array order by seed. Most inserts give no column list, so their values follow the
     * column order of license_schema.sql and break if that order changes. Users are 11 to 14 and
     * groups 1001 to 1003. Assignments 101 to 107 give user 14 three groups and user 11 two, and
     * only row 103 has fsyncstatus '2'. The trial table holds rows 201 and 202, both on group
     * 1001.
     */
    private static final String[] SEED = {
        "insert into t_lic_group values (1001, 'G_STD', 'Standard user', '1'), (1002, 'G_FEAT', 'Feature', '2'),"
            + " (1003, 'G_LITE', 'Lite user', '1')",
        "insert into t_sec_user values (11, 'Alice', '13800000011', 'alice@example.com', '1', '0'),"
            + " (12, 'Bob', '13800000012', 'bob@example.com', '0', '0'), (13, 'Carol', '13800000013', 'carol@example.com', '1', '1'),"
            + " (14, 'Dave', '13800000014', 'dave@example.com', '1', '0')",
        "insert into t_lic_userlicensegroup (fid, fuserid, fgroupid, fsyncstatus, fstatus) values (101, 11, 1001, '1', '1'),"
            + " (102, 12, 1001, '1', '1'), (103, 13, 1003, '2', '1'), (104, 14, 1002, '1', '1'), (105, 14, 1001, '1', '1'),"
            + " (106, 11, 1003, '1', '1'), (107, 14, 1003, '1', '1')",
        "insert into t_lic_userlicgroup_trial (fid, fuserid, fgroupid, fsyncstatus, fstatus) values (201, 12, 1001, '1', '1'),"
            + " (202, 11, 1001, '1', '1')",
        "insert into t_lic_license values (1, 'T1', '1', 'PI-1', 'P-1', 'PN-1', 'SW-1', 'general', '7.0', DATE '2026-01-01',"
            + " DATE '2027-12-31', 'Business platform', 'PROD-1', 'Example licence', 'standard')",
        "insert into t_lic_licensedetail values (10, 1, 1001, 1, 0, 1, DATE '2026-01-01', DATE '2027-12-31'),"
            + " (11, 1, 1003, 5, 0, 5, DATE '2026-01-01', DATE '2027-06-30'), (12, 1, 1002, 100, 0, 100, DATE '2026-01-01', DATE '2027-12-31')",
        "insert into t_lic_module values (500, 'FI')",
        "insert into t_lic_licensegroupapps values (1, 10, 'app-gl', 500, DATE '2026-02-01', null), (2, 11, 'app-hr', null, null, null)",
        "insert into t_meta_bizapp values ('app-gl', 'fi'), ('app-hr', 'hr')",
        "insert into t_lic_isvprod values (1, 'demo_isv')"};

    /** Points the stand-ins at the database, sets the request and the snapshot key, and creates the schema. */
    public static void setUp(String dbUrl) {
        // Set first, because the DB.execute at the end of this method is the run's first database
        // call.
        System.setProperty("db.url", dbUrl);
        // Filled in only when absent, so a value passed with -Dlicense.aesKey is kept. AESUtil
        // hashes this string on every call, so a fixed setting gives the same key on each run,
        // while a fresh random one cannot decrypt text encrypted on an earlier run.
        if (System.getProperty("license.aesKey") == null) {
            System.setProperty("license.aesKey", randomKey());
        }
        RequestContext.set(new RequestContext("example-account", 1L));
        // H2 runs this script from the classpath; the tables that seed fills and main reads exist
        // only after it.
        DB.execute(DBRoute.base, "RUNSCRIPT FROM 'classpath:/license_schema.sql'");
    }

    /** Sample groups, users, pending assignments, a licence with its details, apps, the signing scheme and an ISV product. */
    public static void seed() throws Exception {
        for (String sql : SEED) {
            DB.execute(DBRoute.base, sql);
        }
        DB.execute(DBRoute.base, "insert into t_perm_encryptionscheme values (?, ?, ?)", new Object[] {1L, "LICENCE-SIGNATURE", randomKey()});
        // The ISV product's model and control files, at the classpath root where the loader reads them. No key is had
        // to sign them, so the signature is a placeholder and the list is refused.
        Path root = Paths.get(LicenseConfig.class.getResource("/kdservice.properties").toURI()).getParent();
        // The suffix demo_isv matches the t_lic_isvprod row in SEED. The single map row ties
        // module fi and object demo_bill to G_STD, which is group 1001's number. With no SubModule
        // attribute, createByString gives that row an empty moduleID.
        Files.write(root.resolve("licenseModel_demo_isv.config"), ("<LicenseModel><AppBizObjGroupMaps>"
            + "<AppBizObjGroupMap BizModule=\"fi\" ObjectId=\"demo_bill\" ApplicationGroupId=\"G_STD\"/></AppBizObjGroupMaps>"
            + "<ModuleCtrl Isv=\"demo\" Version=\"1.0\"/></LicenseModel>\n").getBytes(StandardCharsets.UTF_8));
        Files.write(root.resolve("licenseControl_demo_isv.config"),
            ("<LicenseControl><Sign SignData=\"" + randomKey() + "\"/></LicenseControl>\n").getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Returns 32 random bytes as a 44-character Base64 string; each call gives a new value, so the
     * scheme key, the AES setting and SignData all differ.
     */
    private static String randomKey() {
        byte[] key = new byte[32];
        new SecureRandom().nextBytes(key);
        return Base64.getEncoder().encodeToString(key);
    }

    /**
     * Prints each result row on one indented line of label=value pairs. Column labels are used, so
     * an alias such as fdata on left(fdata, 40) is what appears; the callback returns null because
     * nothing is collected.
     */
    private static void printRows(String sql) {
        DB.query(DBRoute.base, sql, rs -> {
            while (rs.next()) {
                StringBuilder line = new StringBuilder("  ");
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                    line.append(rs.getMetaData().getColumnLabel(i)).append('=').append(rs.getObject(i)).append(' ');
                }
                System.out.println(line);
            }
            return null;
        });
    }

    /**
     * Prints the log id, then one line per detail with its user and reason, the only two detail
     * fields that can be read back.
     */
    private static void printSyncLog(LicenseSyncLog log) {
        System.out.println("  sync log " + log.getPkId());
        for (LicenseSyncDetailLog detail : log.getLogs()) {
            System.out.println("  " + detail.getUser() + ": " + detail.getReason());
        }
    }

    public static void main(String[] args) throws Exception {
        // Without a db.url property the run uses an in-memory H2 database; DB_CLOSE_DELAY=-1 keeps
        // it alive after connections close, so the seeded rows survive between calls.
        setUp(System.getProperty("db.url", "jdbc:h2:mem:license;DB_CLOSE_DELAY=-1"));
        seed();

        System.out.println("1. Release invalid licence assignments");
        LicenseSyncLog syncLog = new LicenseSyncLog();
        new UpdateLicCom(syncLog, false, false, false, false).checkAssignData();
        printSyncLog(syncLog);
        // Read back after the check to show the fsyncstatus, fstatus and fsynclogid left on each
        // assignment, and any rows in t_lic_assignlog.
        printRows("select fid, fuserid, fgroupid, fsyncstatus, fstatus, fsynclogid from t_lic_userlicensegroup order by fid");
        printRows("select fuserid, fgroupid, fdescription from t_lic_assignlog order by fuserid");
        LicenseSyncLog trialLog = new LicenseSyncLog();
        // Same check with only the last flag set to true; its result is then read from the trial
        // table.
        new UpdateLicCom(trialLog, false, false, false, true).checkAssignData();
        printSyncLog(trialLog);
        printRows("select fid, fuserid, fsyncstatus, fstatus from t_lic_userlicgroup_trial order by fid");

        System.out.println("2. Release caller-supplied error rows");
        // Copies assignment 106 from SEED, user 11 on group 1003, and adds the message to record.
        UserLicenseGroup row = new UserLicenseGroup();
        row.setId(106L);
        row.setUserId(11L);
        row.setUserName("Alice");
        row.setGroupId(1003L);
        row.setMessage("Released by the caller.");
        // Copied into an ArrayList because Collections.singletonList cannot change; a callee that
        // adds or removes rows would otherwise get UnsupportedOperationException.
        List<UserLicenseGroup> errorData = new ArrayList<>(Collections.singletonList(row));
        LicenseSyncLog errorLog = new LicenseSyncLog();
        new UpdateLicCom(errorData, errorLog, false, false, false, false).checkAssignData();
        printSyncLog(errorLog);
        printRows("select fid, fsyncstatus, fstatus from t_lic_userlicensegroup where fid = 106");

        System.out.println("3. Load the licence configuration");
        LicenseConfig config = LicenseConfigHelper.getLicenseConfigImpl();
        System.out.println("  groups " + config.getAppBizObjGroupCol().size() + ", latest " + config.getLastestAppBizObjGroupCol().size()
            + ", circuit breaker " + LicenseCacheMrg.getCache(LicenseCacheMrg.getLicenseCircuitBreakerType()));
        printRows("select fbizobjid, fopname, fopdescription from t_log_app");

        System.out.println("4. Fetch the licence configuration as a service");
        LicenseConfig served = LicenseConfigHelper.getLicenseConfig();
        System.out.println("  " + (served == null ? "no answer" : "groups " + served.getAppBizObjGroupCol().size()));

        System.out.println("5. Encrypted strings");
        // Each helper runs alone inside the try, so a RuntimeException from one prints its message
        // and the next helper still runs.
        for (Runnable helper : new Runnable[] {() -> LicenseConfigHelper.EncryStringToString("<string>x</string>"),
            () -> LicenseConfigHelper.EncryStringToByte("x"), () -> LicenseConfigHelper.StringToEncryString("x")}) {
            try {
                helper.run();
                System.out.println("  decoded");
            } catch (RuntimeException e) {
                System.out.println("  refused: " + e.getMessage());
            }
        }

        LicenseBitMapUpgradeService upgrade = new LicenseBitMapUpgradeService();
        System.out.println("6. Upgrade, before the SQL");
        UpgradeResult before = upgrade.beforeExecuteSqlWithResult("1.0", "1", "base", "license.sql");
        System.out.println("  success " + before.isSuccess() + " " + (before.getErrorInfo() == null ? "" : before.getErrorInfo()));
        // left(fdata, 40) keeps only the first 40 characters of the stored data, so each snapshot
        // row fits on one line.
        printRows("select fid, fsnapshottype, fistrial, left(fdata, 40) fdata from T_LIC_Snapshot");
        System.out.println("  groups " + LicenseCacheMrg.getCache(LicenseCacheMrg.getLicGroupRuntimeType()));
        System.out.println("  modules " + LicenseCacheMrg.getCache(LicenseCacheMrg.getLicModuelRuntimeType()));

        System.out.println("7. Upgrade, after the SQL");
        UpgradeResult after = upgrade.afterExecuteSqlWithResult("1.0", "1", "base", "license.sql");
        System.out.println("  success " + after.isSuccess() + " " + (after.getErrorInfo() == null ? "" : after.getErrorInfo()));
        printRows("select fgroupid, fsign from T_LIC_GroupBitMap order by fgroupid");
        printRows("select fuserid, findex from t_lic_userbitmapindex order by fuserid");
        // Only the keys are printed, because the cached values are bitmaps.
        System.out.println("  bitmap cache keys " + LicenseCacheMrg.getCache(LicenseCacheMrg.getType4UserGroupBitMap()).keySet());
    }
}
