/*
 * Header of one sync run, holding its id and its per-user details; both are null until set, and
 * printSyncLog reads both.
 */
package kd.bos.license.bean;

import java.util.List;

/**
 * 许可同步日志.
 */
public class LicenseSyncLog {
    private Long pkId;
    private List<LicenseSyncDetailLog> logs;

    public Long getPkId() {
        return pkId;
    }

    public void setPkId(Long pkId) {
        this.pkId = pkId;
    }

    public List<LicenseSyncDetailLog> getLogs() {
        return logs;
    }

    public void setLogs(List<LicenseSyncDetailLog> logs) {
        this.logs = logs;
    }
}
