/*
 * Releases pending user-to-license-group assignments that fail the checks below. checkAssignData
 * picks the regular or trial assignment table. It reads rows whose sync status is '1' or '2' and
 * fills each row with user details and its group name. It tests each row against feature-group,
 * disabled-person and forbidden-user rules, and collects the failing rows in errorData.
 * addLogsAndChangeDBData then adds one failure detail per user to the shared LicenseSyncLog and
 * marks the failing rows with sync status '3' and status '0'. Outside trial mode it also saves
 * assign logs through ILicenseService. If errorData is set beforehand, the query and the checks
 * are skipped and those rows are processed directly.
 */
package kd.bos.license;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.license.api.ILicenseService;
import kd.bos.license.api.LicenseAssignLog;
import kd.bos.license.bean.LicenseSyncDetailLog;
import kd.bos.license.bean.LicenseSyncLog;
import kd.bos.license.bean.User;
import kd.bos.license.bean.updatelic.UserLicenseGroup;
import kd.bos.license.util.LicenseGroupUtil;
import kd.bos.license.util.LicenseUpdateUtil;
import kd.bos.license.util.LicenseUtil;
import kd.bos.license.util.UserUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.ServiceFactory;

/**
 * 人员变动时进行的许可分配校验和处理的公共方法.
 * 处理逻辑：
 * 1.人员停用、用户禁用时释放对应的待同步许可分配；
 * 2.特性分组无需分配，释放对应的待同步许可分配。
 */
public class UpdateLicCom {
    private static Log logger = LogFactory.getLog(UpdateLicCom.class);
    /**
     * Shared sync log. Failure details are appended to its logs list, and its pkId is written into
     * fsynclogid of every released row.
     */
    private LicenseSyncLog licenseSyncLog = new LicenseSyncLog();
    /**
     * Null means checkAssignData must find and check rows itself. A non-null list is released as
     * given. After a run it holds every rejected row together with its message.
     */
    private List<UserLicenseGroup> errorData = null;
    /**
     * User ids that must have assignment rows. When the set is empty, checkAssignData fills it
     * from the table before continuing.
     */
    private Set<Long> assignUserIds = new HashSet<>(16);
    private boolean isPublic = false;
    private boolean isCtrlAmount = false;
    private boolean isHighAvailabilityMode = LicenseUtil.isHighAvailabilityMode();
    private boolean isTest;
    /**
     * Log type written into each failure detail log.
     */
    private String logType = "3";
    private String operation;
    /**
     * Switched to the trial table inside checkAssignData when isTest is set. Both the select
     * queries and the release update read this field, so the switch must come first.
     */
    private String userTable = "t_lic_userlicensegroup";

    public UpdateLicCom() {
    }

    public UpdateLicCom(LicenseSyncLog licenseSyncLog, boolean isPublic, boolean isCtrlAmount, boolean isHighAvailabilityMode, boolean isTest) {
        this.licenseSyncLog = licenseSyncLog;
        this.isPublic = isPublic;
        this.isCtrlAmount = isCtrlAmount;
        this.isHighAvailabilityMode = isHighAvailabilityMode;
        this.isTest = isTest;
    }

    public UpdateLicCom(List<UserLicenseGroup> errorData, LicenseSyncLog licenseSyncLog, boolean isPublic, boolean isCtrlAmount, boolean isHighAvailabilityMode, boolean isTest) {
        this.errorData = errorData;
        this.licenseSyncLog = licenseSyncLog;
        this.isPublic = isPublic;
        this.isCtrlAmount = isCtrlAmount;
        this.isHighAvailabilityMode = isHighAvailabilityMode;
        this.isTest = isTest;
    }

    public LicenseSyncLog getLicenseSyncLog() {
        return licenseSyncLog;
    }

    public void setLicenseSyncLog(LicenseSyncLog licenseSyncLog) {
        this.licenseSyncLog = licenseSyncLog;
    }

    public List<UserLicenseGroup> getErrorData() {
        return errorData;
    }

    public void setErrorData(List<UserLicenseGroup> errorData) {
        this.errorData = errorData;
    }

    public Set<Long> getAssignUserIds() {
        return assignUserIds;
    }

    public void setAssignUserIds(Set<Long> assignUserIds) {
        this.assignUserIds = assignUserIds;
    }

    public boolean isPublic() {
        return isPublic;
    }

    public void setPublic(boolean aPublic) {
        isPublic = aPublic;
    }

    public boolean isCtrlAmount() {
        return isCtrlAmount;
    }

    public void setCtrlAmount(boolean ctrlAmount) {
        isCtrlAmount = ctrlAmount;
    }

    public boolean isHighAvailabilityMode() {
        return isHighAvailabilityMode;
    }

    public void setHighAvailabilityMode(boolean highAvailabilityMode) {
        isHighAvailabilityMode = highAvailabilityMode;
    }

    public boolean isTest() {
        return isTest;
    }

    public void setTest(boolean test) {
        isTest = test;
    }

    public String getOperation() {
        return operation;
    }

    public void setOperation(String operation) {
        this.operation = operation;
    }

    public String getLogType() {
        return logType;
    }

    public void setLogType(String logType) {
        this.logType = logType;
    }

    /**
     * This constructor does not set licenseSyncLog or isTest. It keeps the default new sync log,
     * and the regular table is used.
     */
    public UpdateLicCom(List<UserLicenseGroup> errorData, Set<Long> assignUserIds,
        List<Object> assignGroupIds, boolean isPublic, boolean isCtrlAmount, boolean isHighAvailabilityMode) {
        this.errorData = errorData;
        this.assignUserIds = assignUserIds;
        this.isPublic = isPublic;
        this.isCtrlAmount = isCtrlAmount;
        this.isHighAvailabilityMode = isHighAvailabilityMode;
    }

    public void checkAssignData() {
        if (isTest) {
            userTable = "t_lic_userlicgroup_trial";
        }
        // The sync log is initialised before any detail entries are appended to its logs list.
        LicenseUpdateUtil.initLicenseSyncLog(licenseSyncLog);
        licenseSyncLog.getLogs();
        // Caller-supplied error rows skip the query and the rule checks entirely.
        if (null != errorData) {
            addLogsAndChangeDBData();
            return;
        }
        errorData = new ArrayList<>(16);

        // 1.获取需要处理的员工许可分配数据
        if (CollectionUtils.isEmpty(assignUserIds)) {
            // Only user ids are kept here; the query's group ids are not collected.
            DB.query(DBRoute.base, "select fuserid userId, fgroupid groupId from " + userTable + " where fsyncstatus in ('1','2')", rs -> {
                while (rs.next()) {
                    assignUserIds.add(rs.getLong("userId"));
                }
                return null;
            });
        }
        // No pending assignment rows means nothing is logged or updated.
        if (CollectionUtils.isEmpty(assignUserIds)) {
            return;
        }

        // 1.1获取员工许可分配中的员工ids对应的员工信息
        List<User> userListBySet = UserUtil.getUserListBySet(assignUserIds);
        // Keyed by user id so that each assignment row can look up its user in constant time.
        Map<Long, User> userInfoMap = new HashMap<>(userListBySet.size());
        for (User user : userListBySet) {
            userInfoMap.put(user.getUserId(), user);
        }

        // 2.获取分组信息，同时处理员工许可分配中分组的数据
        SqlBuilder queryAssignGroupUserSql = new SqlBuilder()
            .append("select fid userGroupId,fuserid userId,fgroupid groupId,fsyncstatus status from ")
            .append(userTable)
            .append(" where fsyncstatus in ('1','2')");
        // try-with-resources closes the DataSet even when a row fails. This query has no user-id
        // filter, so it returns every pending row; rows whose users are not in assignUserIds are
        // skipped below.
        try (DataSet assignGroupUser = DB.queryDataSet("queryAssignGroupUser", DBRoute.base, queryAssignGroupUserSql)) {
            // The keys of this map are treated as feature-group ids and compared with each row's
            // group id converted to a string.
            Map<String, String> licenseGroup = LicenseGroupUtil.getLicenseGroup("2");
            Map<Long, String> allGroupIdAndName = LicenseGroupUtil.getAllGroupIdAndName(null);
            List<UserLicenseGroup> allUserGroups = new ArrayList<>(16);
            Map<String, String> uniqueCharacteristic = LicenseUtil.getUniqueCharacteristic();
            String fieldNum = uniqueCharacteristic.get("fieldNum");
            for (Row row : assignGroupUser) {
                if (null == row) {
                    continue;
                }
                UserLicenseGroup userLicenseGroup = new UserLicenseGroup();
                userLicenseGroup.setId(row.getLong("userGroupId"));
                Long groupId = row.getLong("groupId");
                Long userId = row.getLong("userId");
                if (null == userId || !assignUserIds.contains(userId)) {
                    continue;
                }
                User user = userInfoMap.get(userId);
                // A user missing from the lookup gets an empty User, so the row still gets checked
                // with that object's default field values.
                if (null == user) {
                    user = new User();
                }
                userLicenseGroup.setUserId(userId);
                userLicenseGroup.setUserName(user.getUserName());
                userLicenseGroup.setUserPhone(user.getPhone());
                userLicenseGroup.setUserEmail(user.getEmail());
                userLicenseGroup.setUserEnable(user.isEnable());
                userLicenseGroup.setUserFoebidden(user.isForbidden());
                userLicenseGroup.setGroupId(groupId);
                userLicenseGroup.setGroupName(allGroupIdAndName.get(groupId));
                allUserGroups.add(userLicenseGroup);
            }
            // 3.校验分配数据，不通过的数据及错误信息加入errorData
            for (UserLicenseGroup userGroup : allUserGroups) {
                // The || chain short-circuits, so each row is added at most once, with the message
                // of the first rule it fails. For example, a disabled person in a feature group
                // gets only the feature-group message. ArrayList.add returns true, which makes a
                // failing rule return true.
                if (releaseFeatureGroupUserLic(userGroup, licenseGroup.keySet())
                    || releaseDiasbleUserLic(userGroup)
                    || releaseForbiddenUserLic(userGroup)) {
                    continue;
                }
            }
        } catch (Exception e) {
            // The exception is logged and swallowed. Rows already added to errorData are still
            // released by the call below.
            logger.error("checkAssignData error.", e);
        }
        // 4.添加日志并更新数据状态
        addLogsAndChangeDBData();
    }

    /**
     * Returns true only after adding the row with a message naming its group. An empty or null
     * feature set never rejects a row.
     */
    private boolean releaseFeatureGroupUserLic(UserLicenseGroup userLicenseGroup, Set<String> featureGroupIds) {
        if (null == userLicenseGroup || CollectionUtils.isEmpty(featureGroupIds)) {
            return false;
        }
        return featureGroupIds.contains(userLicenseGroup.getGroupId().toString()) ? errorData.add(
            setErrorMessage(userLicenseGroup,
                ResManager.loadKDString("%s为特性分组，无需分配。", "UserLicGroupUtil_10",
                    "bos-license-business", userLicenseGroup.getGroupName()))) : false;
    }

    private boolean releaseDiasbleUserLic(UserLicenseGroup userLicenseGroup) {
        if (null == userLicenseGroup) {
            return false;
        }
        // Rejects the row when the person's enable flag is false.
        return !userLicenseGroup.isUserEnable() ? errorData.add(setErrorMessage(userLicenseGroup,
            ResManager.loadKDString("人员的状态为“禁用”。", "UpdateLicGroupUser_45", "bos-license-business")))
            : false;
    }

    private boolean releaseForbiddenUserLic(UserLicenseGroup userLicenseGroup) {
        if (null == userLicenseGroup) {
            return false;
        }
        // Rejects the row when the user's forbidden flag is set.
        return userLicenseGroup.isUserFoebidden() ? errorData.add(setErrorMessage(userLicenseGroup, ResManager.loadKDString("用户的状态为“禁用”。",
            "UpdateLicGroupUser_35", "bos-license-business"))) : false;
    }

    /**
     * The && pairs bind tighter than ||, so the row fails when the field named by fieldNum is
     * blank. For example, with fieldNum "email" and a blank email, the message gets "email" filled
     * into its placeholder. A blank fieldNum or an unlisted name never rejects a row.
     */
    private boolean releaseUniqueCharacteristicErrorUserLic(UserLicenseGroup userLicenseGroup, String fieldNum) {
        if (null == userLicenseGroup || StringUtils.isBlank(fieldNum)) {
            return false;
        }
        return "username".equals(fieldNum) && StringUtils.isBlank(userLicenseGroup.getUserName())
            || "email".equals(fieldNum) && StringUtils.isBlank(userLicenseGroup.getUserEmail())
            || "phone".equals(fieldNum) && StringUtils.isBlank(userLicenseGroup.getUserPhone()) ? errorData.add(
            setErrorMessage(userLicenseGroup, String.format(
                ResManager.loadKDString("用户的%1$s为空。", "LicenseSnapshotEngine_28", "bos-license-business"),
                fieldNum))) : false;
    }

    /**
     * Sets the message on the row itself and returns that same row, so the result can be passed
     * straight to errorData.add.
     */
    private UserLicenseGroup setErrorMessage(UserLicenseGroup userLicenseGroup, String message) {
        if (null == userLicenseGroup) {
            return userLicenseGroup;
        }
        userLicenseGroup.setMessage(message);
        return userLicenseGroup;
    }

    /**
     * Closes the data set; a null one is ignored.
     */
    private void releaseDataSet(DataSet dataSet) {
        if (null == dataSet) {
            return;
        }
        dataSet.close();
    }

    private void addLogsAndChangeDBData() {
        // An empty error list writes no logs and updates no rows.
        if (CollectionUtils.isEmpty(errorData)) {
            return;
        }
        if (StringUtils.isBlank(operation)) {
            // Default operation text used when the caller set none.
            operation = ResManager.loadKDString("更新许可文件", "LicenseSnapshotEngine_0", "bos-license-business");
        }

        // 处理日志
        List<LicenseAssignLog> licenseAssignLogs = new ArrayList<>(10);
        List<LicenseSyncDetailLog> logs = licenseSyncLog.getLogs();
        // The current request user is recorded as the operator on each assign log.
        Long loginUserId = RequestContext.get().getCurrUserId();

        // One detail log per distinct user, whatever their number of rejected groups. It takes the
        // message from that user's first row. Every row id goes into params, so all rejected rows
        // are updated.
        Set<Long> userIds = new HashSet<>(16);
        List<Object> params = new ArrayList<>(16);
        for (UserLicenseGroup errorUserGroup : errorData) {
            params.add(errorUserGroup.getId());
            Long userId = errorUserGroup.getUserId();
            if (userIds.add(userId)) {
                LicenseSyncDetailLog licenseSyncDetailLog = new LicenseSyncDetailLog();
                licenseSyncDetailLog.setUser(errorUserGroup.getUserName());
                licenseSyncDetailLog.setPhone(errorUserGroup.getUserPhone());
                licenseSyncDetailLog.setEmail(errorUserGroup.getUserEmail());
                licenseSyncDetailLog.setLogType(logType);
                licenseSyncDetailLog.setOperation(operation);
                licenseSyncDetailLog.setReason(errorUserGroup.getMessage());
                licenseSyncDetailLog.setDescription(errorUserGroup.getMessage());
                licenseSyncDetailLog.setSuccess(false);
                logs.add(licenseSyncDetailLog);
            }
            // One assign log per rejected row, carrying its assign time, user, group and message.
            LicenseAssignLog licenseAssignLog =
                new LicenseAssignLog(errorUserGroup.getAssigntime(), loginUserId, userId,
                    errorUserGroup.getMessage(), 0, 1, errorUserGroup.getGroupId(), true);
            licenseAssignLogs.add(licenseAssignLog);
        }

        SqlBuilder updateSql = new SqlBuilder();
        Long pkId = licenseSyncLog.getPkId();
        // All rejected rows are released in a single statement. It sets sync status '3' and status
        // '0', stamps the assign time, and links the rows to the current sync log through an IN
        // clause over the row ids.
        updateSql.append("update ").append(userTable).append(" set fsyncstatus = '3',fstatus = '0',")
            .append("fassigntime = now(),fsynclogid = ").append(String.valueOf(pkId)).append(" where ")
            .appendIn("fid", params);
        DB.execute(DBRoute.base, updateSql);

        // Trial runs still update the trial table but save no assign logs.
        if (!isTest) {
            // 保存分配日志
            ILicenseService service = ServiceFactory.getService(ILicenseService.class);
            service.addAssignLogs(licenseAssignLogs);
        }
    }
}
