/*
 * Wraps all licence snapshots with three flags for the whole set: temporary licence, watermark and
 * scene type. Only the snapshot list can be read back here.
 */
package kd.bos.license.pojo;

import java.util.List;

/**
 * 许可快照：全部许可及其临时许可、水印、场景标识.
 */
public class LicenseGeneralSnapshot {
    /**
     * Null until set, unlike the lists in the other snapshot classes, which start empty.
     */
    private List<LicenseSnapshot> licenseSnapshots;
    private boolean tempLic;
    private boolean showWaterMark;
    private String sceneType;

    public List<LicenseSnapshot> getLicenseSnapshots() {
        return licenseSnapshots;
    }

    public void setLicenseSnapshots(List<LicenseSnapshot> licenseSnapshots) {
        this.licenseSnapshots = licenseSnapshots;
    }

    public void setTempLic(boolean tempLic) {
        this.tempLic = tempLic;
    }

    public void setShowWaterMark(boolean showWaterMark) {
        this.showWaterMark = showWaterMark;
    }

    public void setSceneType(String sceneType) {
        this.sceneType = sceneType;
    }
}
