/*
 * One app id or module under a licence group, with the module's own begin and end dates. All four
 * values are fixed in the constructor, and either date may be null.
 */
package kd.bos.license.pojo;

import java.util.Date;

/**
 * 许可分组下的应用或模块及其有效期.
 */
public class LicenseGroupAppSnapshot {
    private String appId;
    private String module;
    private Date moduleBeginDate;
    private Date moduleEndDate;

    public LicenseGroupAppSnapshot(String appId, String module, Date moduleBeginDate, Date moduleEndDate) {
        this.appId = appId;
        this.module = module;
        this.moduleBeginDate = moduleBeginDate;
        this.moduleEndDate = moduleEndDate;
    }

    public String getModule() {
        return module;
    }

    public Date getModuleBeginDate() {
        return moduleBeginDate;
    }

    public Date getModuleEndDate() {
        return moduleEndDate;
    }
}
