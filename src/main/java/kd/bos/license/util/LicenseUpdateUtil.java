/*
 * Readies a sync log by filling in only what it lacks: a new id and an empty detail list.
 */
package kd.bos.license.util;

import java.util.ArrayList;

import kd.bos.db.DB;
import kd.bos.license.bean.LicenseSyncLog;

/**
 * 许可同步.
 */
public class LicenseUpdateUtil {

    /**
     * 同步日志取得主键和明细列表
     */
    public static void initLicenseSyncLog(LicenseSyncLog licenseSyncLog) {
        // Values already present are kept, so a second call changes neither the id nor the list.
        if (licenseSyncLog.getPkId() == null) {
            licenseSyncLog.setPkId(DB.genLongId("t_lic_synclog"));
        }
        if (licenseSyncLog.getLogs() == null) {
            licenseSyncLog.setLogs(new ArrayList<>(16));
        }
    }
}
