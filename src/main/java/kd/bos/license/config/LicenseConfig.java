/*
 * Holds the control list in two collections, the current one and the latest one, and builds the
 * current one from XML. The latest collection stays empty until it is replaced through its setter.
 */
package kd.bos.license.config;

import java.io.ByteArrayInputStream;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * 许可控制清单：当前版本与最新版本的应用-业务对象-许可分组对应关系.
 */
public class LicenseConfig {
    private final AppBizObjGroupCollection appBizObjGroupCol = new AppBizObjGroupCollection();
    /**
     * Not final, unlike the current collection, so the setter can replace it; the current
     * collection only changes in place through its getter.
     */
    private AppBizObjGroupCollection lastestAppBizObjGroupCol = new AppBizObjGroupCollection();

    public AppBizObjGroupCollection getAppBizObjGroupCol() {
        return appBizObjGroupCol;
    }

    public AppBizObjGroupCollection getLastestAppBizObjGroupCol() {
        return lastestAppBizObjGroupCol;
    }

    public void setLastestAppBizObjGroupCol(AppBizObjGroupCollection lastestAppBizObjGroupCol) {
        this.lastestAppBizObjGroupCol = lastestAppBizObjGroupCol;
    }

    /**
     * 解析控制清单xml：AppBizObjGroupMaps 下的每个 AppBizObjGroupMap 为一行
     */
    public static LicenseConfig createByString(byte[] xml) throws Exception {
        LicenseConfig config = new LicenseConfig();
        Document document = SAXReader.createDefault().read(new ByteArrayInputStream(xml));
        // The root needs an AppBizObjGroupMaps child, or element returns null and the loop throws.
        // Other children such as ModuleCtrl are skipped. The model file that seed writes yields
        // one row: appID fi, bizObjID demo_bill, groupID G_STD and an empty moduleID.
        for (Element element : document.getRootElement().element("AppBizObjGroupMaps").elements("AppBizObjGroupMap")) {
            AppBizObjGroupInfo info = new AppBizObjGroupInfo();
            info.setAppID(element.attributeValue("BizModule"));
            info.setBizObjID(element.attributeValue("ObjectId"));
            info.setGroupID(element.attributeValue("ApplicationGroupId"));
            info.setModuleID(element.attributeValue("SubModule", ""));
            config.getAppBizObjGroupCol().add(info);
        }
        return config;
    }
}
