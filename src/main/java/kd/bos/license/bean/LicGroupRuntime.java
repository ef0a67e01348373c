/*
 * Runtime figures for one licence group: its id and number, the total count, a list of date
 * ranges, and an overall active date and expiry date. All are set once in the constructor, and
 * only the id and total count can be read back here.
 */
package kd.bos.license.bean;

import java.util.Date;
import java.util.List;

/**
 * 许可分组运行时：分组总数与有效期，按分组id缓存.
 */
public class LicGroupRuntime {
    private long groupId;
    private String groupNumber;
    private int totalCount;
    private List<RangeDate> rangeDates;
    private Date activeDate;
    private Date expDate;

    public LicGroupRuntime(long groupId, String groupNumber, int totalCount, List<RangeDate> rangeDates, Date activeDate,
        Date expDate) {
        this.groupId = groupId;
        this.groupNumber = groupNumber;
        this.totalCount = totalCount;
        this.rangeDates = rangeDates;
        this.activeDate = activeDate;
        this.expDate = expDate;
    }

    public long getGroupId() {
        return groupId;
    }

    public int getTotalCount() {
        return totalCount;
    }
}
