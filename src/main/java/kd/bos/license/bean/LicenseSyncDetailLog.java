/*
 * One user's line in a sync result: contact fields, log type, operation, reason, description and a
 * success flag, each null or false until set. Only user and reason have getters, which
 * printSyncLog reads; the other fields are written through setters alone.
 */
package kd.bos.license.bean;

/**
 * 许可同步明细日志：一个用户的一条同步结果.
 */
public class LicenseSyncDetailLog {
    private String user;
    private String phone;
    private String email;
    private String logType;
    private String operation;
    private String reason;
    private String description;
    private boolean success;

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setLogType(String logType) {
        this.logType = logType;
    }

    public void setOperation(String operation) {
        this.operation = operation;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }
}
