// Stand-in for the platform's kd.bos.servicehelper.log.LogServiceHelper: stores each operation log in t_log_app.
package kd.bos.servicehelper.log;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.log.api.AppLogInfo;

public class LogServiceHelper {
    public static void addLog(AppLogInfo log) {
        DB.execute(DBRoute.base, "insert into t_log_app (fid, fbizappid, fbizobjid, fopname, fopdescription, fcreatetime) values (?, ?, ?, ?, ?, ?)",
            new Object[] {DB.genLongId("t_log_app"), log.getBizAppID(), log.getBizObjID(), log.getOpName(), log.getOpDescription(), new java.util.Date()});
    }
}
