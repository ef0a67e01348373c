package kd.bos.license.util;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * 平台控制清单文件名. No control-list file ships with this module, so the version map lists none.
 */
public class LicenseDefauleDataUtil {
    public static final Map<String, List<String>> LICENSE_CONFIGFILE_PATH_MAP = Map.of("7.0", Collections.emptyList());

    /**
     * 模式 2、4 的控制清单文件名，套件模式另有文件
     */
    public static List<String> getXkLicConfigFileName(int modelType, String productVersion, boolean xkKitModel) {
        return List.of("licenseControl_model" + modelType + "_" + productVersion + (xkKitModel ? "_kit" : "") + ".config");
    }
}
