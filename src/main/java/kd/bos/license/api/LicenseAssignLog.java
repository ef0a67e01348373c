/*
 * Immutable record of one assignment or release of a licence group for one user, turned into one
 * insert row by toParams.
 */
package kd.bos.license.api;

import java.util.Date;

/**
 * 许可分配日志：一个用户在一个许可分组上的一次分配或释放.
 */
public class LicenseAssignLog {
    private final Date assignTime;
    private final Long operatorId;
    private final Long userId;
    private final String description;
    private final int opType;
    private final int status;
    private final Long groupId;
    private final boolean auto;

    public LicenseAssignLog(Date assignTime, Long operatorId, Long userId, String description, int opType, int status,
        Long groupId, boolean auto) {
        this.assignTime = assignTime;
        this.operatorId = operatorId;
        this.userId = userId;
        this.description = description;
        this.opType = opType;
        this.status = status;
        this.groupId = groupId;
        this.auto = auto;
    }

    /**
     * 按 t_lic_assignlog 的列序给出插入参数
     */
    public Object[] toParams(long id) {
        // The id comes first and is supplied by the caller. opType and status go in as strings and
        // auto as "1" or "0", so opType 1, status 0 and auto true give "1", "0", "1".
        return new Object[] {id, assignTime, operatorId, userId, description, String.valueOf(opType), String.valueOf(status),
            groupId, auto ? "1" : "0"};
    }
}
