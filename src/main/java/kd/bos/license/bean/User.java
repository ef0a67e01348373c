/*
 * Plain user record with an id, a name, contact details and two independent flags: enable for the
 * person and forbidden for the user. Both flags default to false, so a User built without setters
 * counts as not enabled and not forbidden.
 */
package kd.bos.license.bean;

/**
 * 用户：人员是否启用、用户是否禁用.
 */
public class User {
    private Long userId;
    private String userName;
    private String phone;
    private String email;
    private boolean enable;
    private boolean forbidden;

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public boolean isForbidden() {
        return forbidden;
    }

    public void setForbidden(boolean forbidden) {
        this.forbidden = forbidden;
    }
}
