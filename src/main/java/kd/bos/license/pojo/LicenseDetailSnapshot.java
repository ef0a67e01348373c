/*
 * Snapshot of one licence group's counts and dates, with the apps or modules it covers. Counts and
 * dates are fixed by the constructor. The app list starts empty and is filled through its getter,
 * which returns the live list.
 */
package kd.bos.license.pojo;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 许可明细快照：一个许可分组的数量、有效期和应用.
 */
public class LicenseDetailSnapshot {
    private long groupId;
    private int totalcount;
    private int assignCount;
    private int remainCount;
    private Date begindate;
    private Date enddate;
    /**
     * Created per instance, so two snapshots never share an app list.
     */
    private List<LicenseGroupAppSnapshot> appSnapshotList = new ArrayList<>();

    public LicenseDetailSnapshot(long groupId, int totalcount, int assignCount, int remainCount, Date begindate,
        Date enddate) {
        this.groupId = groupId;
        this.totalcount = totalcount;
        this.assignCount = assignCount;
        this.remainCount = remainCount;
        this.begindate = begindate;
        this.enddate = enddate;
    }

    public long getGroupId() {
        return groupId;
    }

    public int getTotalcount() {
        return totalcount;
    }

    public Date getBegindate() {
        return begindate;
    }

    public Date getEnddate() {
        return enddate;
    }

    public List<LicenseGroupAppSnapshot> getAppSnapshotList() {
        return appSnapshotList;
    }
}
