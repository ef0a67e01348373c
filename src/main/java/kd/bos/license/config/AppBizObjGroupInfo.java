/*
 * One control-list row of four strings, filled by LicenseConfig.createByString. The attributes map
 * as follows: BizModule to appID, ObjectId to bizObjID, ApplicationGroupId to groupID and
 * SubModule to moduleID. A missing SubModule gives an empty moduleID, while the other three become
 * null.
 */
package kd.bos.license.config;

/**
 * 控制清单的一行：应用、业务对象、许可分组、模块.
 */
public class AppBizObjGroupInfo {
    private String appID;
    private String bizObjID;
    private String groupID;
    private String moduleID;

    public String getAppID() {
        return appID;
    }

    public void setAppID(String appID) {
        this.appID = appID;
    }

    public String getBizObjID() {
        return bizObjID;
    }

    public void setBizObjID(String bizObjID) {
        this.bizObjID = bizObjID;
    }

    public String getGroupID() {
        return groupID;
    }

    public void setGroupID(String groupID) {
        this.groupID = groupID;
    }

    public String getModuleID() {
        return moduleID;
    }

    public void setModuleID(String moduleID) {
        this.moduleID = moduleID;
    }
}
