/*
 * Batch-inserts assignment logs into t_lic_assignlog and passes configuration requests to
 * LicenseConfigHelper.getLicenseConfigImpl.
 */
package kd.bos.license.service;

import java.util.ArrayList;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.license.api.ILicenseService;
import kd.bos.license.api.LicenseAssignLog;
import kd.bos.license.config.LicenseConfig;
import kd.bos.license.config.LicenseConfigHelper;

/**
 * 许可服务实现.
 */
public class LicenseServiceImpl implements ILicenseService {

    @Override
    public void addAssignLogs(List<LicenseAssignLog> logs) {
        List<Object[]> params = new ArrayList<>(logs.size());
        for (LicenseAssignLog log : logs) {
            // Each log gets one new id from DB.genLongId, passed to toParams so its values line up
            // with the column list below.
            params.add(log.toParams(DB.genLongId("t_lic_assignlog")));
        }
        DB.executeBatch(DBRoute.base, "insert into t_lic_assignlog (fid, fassigntime, foperatorid, fuserid, fdescription, "
            + "foptype, fstatus, fgroupid, fauto) values (?, ?, ?, ?, ?, ?, ?, ?, ?)", params);
    }

    @Override
    public LicenseConfig getLicenseConfig() {
        return LicenseConfigHelper.getLicenseConfigImpl();
    }
}
