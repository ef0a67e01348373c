/*
 * Snapshot of one licence: product and software identifiers, active and expiry dates, and the
 * per-group details. The constructor fixes everything except sceneType, which is set afterwards,
 * and the detail list, which starts empty.
 */
package kd.bos.license.pojo;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 一个许可的快照及其明细.
 */
public class LicenseSnapshot {
    private long id;
    private String type;
    private String prodInstCode;
    private String productId;
    private String productNo;
    private String softwareCode;
    private String industry;
    private String productVersion;
    private Date activedate;
    private Date expdate;
    private String softwareName;
    private String prodId;
    private String name;
    private String tid;
    private String sceneType;
    /**
     * The getter returns this live list, so details added through it belong to this snapshot.
     */
    private List<LicenseDetailSnapshot> detailSnapshotList = new ArrayList<>();

    /**
     * Eleven of the fourteen parameters are Strings, so swapped arguments still compile; every
     * call must follow this order exactly.
     */
    public LicenseSnapshot(long id, String type, String prodInstCode, String productId, String productNo,
        String softwareCode, String industry, String productVersion, Date activedate, Date expdate,
        String softwareName, String prodId, String name, String tid) {
        this.id = id;
        this.type = type;
        this.prodInstCode = prodInstCode;
        this.productId = productId;
        this.productNo = productNo;
        this.softwareCode = softwareCode;
        this.industry = industry;
        this.productVersion = productVersion;
        this.activedate = activedate;
        this.expdate = expdate;
        this.softwareName = softwareName;
        this.prodId = prodId;
        this.name = name;
        this.tid = tid;
    }

    public void setSceneType(String sceneType) {
        this.sceneType = sceneType;
    }

    public Date getActivedate() {
        return activedate;
    }

    public Date getExpdate() {
        return expdate;
    }

    public List<LicenseDetailSnapshot> getDetailSnapshotList() {
        return detailSnapshotList;
    }
}
