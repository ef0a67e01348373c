/*
 * One pair of begin and end dates, fixed in the constructor with no check that begin comes before
 * end.
 */
package kd.bos.license.bean;

import java.util.Date;

/**
 * 有效期区间.
 */
public class RangeDate {
    private Date beginDate;
    private Date endDate;

    public RangeDate(Date beginDate, Date endDate) {
        this.beginDate = beginDate;
        this.endDate = endDate;
    }
}
