/*
 * Tests how UpdateLicCom.checkAssignData settles pending user-license-group rows in a freshly
 * seeded database. Each test checks the statuses written to the rows, the details added to the
 * sync log and the rows written to t_lic_assignlog. With one-character values, a status such as
 * "102:30" means row 102 ended with fsyncstatus 3 and fstatus 0.
 */
package kd.bos.license;

import static kd.bos.license.DbTestSupport.column;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.license.bean.LicenseSyncDetailLog;
import kd.bos.license.bean.LicenseSyncLog;
import kd.bos.license.bean.updatelic.UserLicenseGroup;

public class UpdateLicComTest {
    @Before
    public void setUp() throws Exception {
        DbTestSupport.freshDatabase();
    }

    private static List<String> statuses(String table) {
        // Joins id, sync status and status into one string per row, ordered by id, so whole tables
        // can be compared as lists.
        return column("select fid || ':' || fsyncstatus || fstatus from " + table + " order by fid");
    }

    @Test
    public void releasesFeatureGroupDisabledPersonAndForbiddenUserRows() {
        LicenseSyncLog syncLog = new LicenseSyncLog();
        // The last flag is false, so the main table is checked;
        // trialRunReleasesTrialRowsWithoutAssignLogs passes true to work on the trial table
        // instead.
        new UpdateLicCom(syncLog, false, false, false, false).checkAssignData();

        // Rows 102 to 104 are released with sync status 3, while the other seeded rows keep 11.
        assertEquals(List.of("101:11", "102:30", "103:30", "104:30", "105:11", "106:11", "107:11"), statuses("t_lic_userlicensegroup"));
        // Every released row is stamped with this run's sync-log id, which checkAssignData must
        // have given the log.
        assertEquals(List.of(String.valueOf(syncLog.getPkId())),
            column("select distinct fsynclogid from t_lic_userlicensegroup where fsyncstatus = '3'"));
        // One detail per released row, named by the row's user.
        assertEquals(List.of("Bob", "Carol", "Dave"), syncLog.getLogs().stream().map(LicenseSyncDetailLog::getUser).sorted().collect(Collectors.toList()));
        // One assign log per released row, for groups 1001 to 1003.
        assertEquals(List.of("1001", "1002", "1003"), column("select fgroupid from t_lic_assignlog order by fgroupid"));
    }

    @Test
    public void firstFailingRuleGivesTheOnlyMessageAndEachUserOneDetailLog() {
        // Bob is disabled and also pending in the feature group; user 99 has no user row at all.
        DB.execute(DBRoute.base, "insert into t_lic_userlicensegroup (fid, fuserid, fgroupid, fsyncstatus) values (108, 12, 1002, '1'), (109, 99, 1001, '1')");
        LicenseSyncLog syncLog = new LicenseSyncLog();
        UpdateLicCom updateLicCom = new UpdateLicCom(syncLog, false, false, false, false);
        updateLicCom.checkAssignData();

        UserLicenseGroup featureRow = updateLicCom.getErrorData().stream().filter(row -> row.getId() == 108L).findFirst().get();
        // Row 108 breaks both the feature-group rule and the disabled-person rule, yet it carries
        // only the feature-group message.
        assertEquals("Feature为特性分组，无需分配。", featureRow.getMessage());
        // Bob now owns two released rows but still gets a single detail log.
        assertEquals(1, syncLog.getLogs().stream().filter(log -> "Bob".equals(log.getUser())).count());
        assertEquals(List.of("30", "30"), column("select fsyncstatus || fstatus from t_lic_userlicensegroup where fid in (108, 109)"));
        // The three seeded releases plus rows 108 and 109 give five assign logs.
        assertEquals(5, column("select fid from t_lic_assignlog").size());
    }

    @Test
    public void givenUserIdsLeaveOtherUsersPendingRowsAlone() {
        UpdateLicCom updateLicCom = new UpdateLicCom(new LicenseSyncLog(), false, false, false, false);
        // Only user 12's pending rows are checked.
        updateLicCom.setAssignUserIds(new HashSet<>(Set.of(12L)));
        updateLicCom.checkAssignData();

        // Row 102, user 12's row, is still released. Rows 103 and 104, released in the full run,
        // stay at 21 and 11.
        assertEquals(List.of("101:11", "102:30", "103:21", "104:11", "105:11", "106:11", "107:11"), statuses("t_lic_userlicensegroup"));
        // Only user 12's release is logged, for group 1001.
        assertEquals(List.of("1001"), column("select fgroupid from t_lic_assignlog"));
    }

    @Test
    public void trialRunReleasesTrialRowsWithoutAssignLogs() {
        LicenseSyncLog syncLog = new LicenseSyncLog();
        // The true last flag switches the run to t_lic_userlicgroup_trial.
        new UpdateLicCom(syncLog, false, false, false, true).checkAssignData();

        // Trial row 201 is released, while 202 keeps 11.
        assertEquals(List.of("201:30", "202:11"), statuses("t_lic_userlicgroup_trial"));
        // The main table is untouched: row 102, released in the full run, stays at 11.
        assertEquals("102:11", statuses("t_lic_userlicensegroup").get(1));
        assertEquals(1, syncLog.getLogs().size());
        // Trial releases write no assign logs.
        assertTrue(column("select fid from t_lic_assignlog").isEmpty());
    }

    @Test
    public void callerSuppliedRowsAreReleasedWithoutTheChecks() {
        UserLicenseGroup row = new UserLicenseGroup();
        row.setId(101L);
        row.setUserId(11L);
        row.setUserName("Alice");
        row.setGroupId(1001L);
        row.setMessage("Released by the caller.");
        // The list is given to the constructor as rows that are already judged, with the caller's
        // own message.
        List<UserLicenseGroup> errorData = new ArrayList<>(List.of(row));
        LicenseSyncLog syncLog = new LicenseSyncLog();
        // Only the given row is released; row 102, which the checks would release, stays at 11.
        new UpdateLicCom(errorData, syncLog, false, false, false, false).checkAssignData();

        assertEquals(List.of("101:30", "102:11"), statuses("t_lic_userlicensegroup").subList(0, 2));
        // The caller's message becomes both the detail reason and the assign-log description.
        assertEquals("Released by the caller.", syncLog.getLogs().get(0).getReason());
        assertEquals(List.of("Released by the caller."), column("select fdescription from t_lic_assignlog"));
    }

    @Test
    public void noPendingRowsWritesNothing() {
        // Setting sync status 0 on every row leaves nothing pending.
        DB.execute(DBRoute.base, "update t_lic_userlicensegroup set fsyncstatus = '0'");
        LicenseSyncLog syncLog = new LicenseSyncLog();
        new UpdateLicCom(syncLog, false, false, false, false).checkAssignData();

        assertTrue(syncLog.getLogs().isEmpty());
        assertTrue(column("select fid from t_lic_userlicensegroup where fsyncstatus = '3'").isEmpty());
        assertTrue(column("select fid from t_lic_assignlog").isEmpty());
    }
}
