package kd.bos.license.api;

import java.util.List;

import kd.bos.license.config.LicenseConfig;

/**
 * 许可服务.
 */
public interface ILicenseService {
    /**
     * 保存许可分配日志
     */
    void addAssignLogs(List<LicenseAssignLog> logs);

    /**
     * 获取控制清单
     */
    LicenseConfig getLicenseConfig();
}
