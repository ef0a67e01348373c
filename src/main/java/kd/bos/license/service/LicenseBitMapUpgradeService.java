/*
 * Rebuilds license state around an upgrade's SQL scripts. Before the scripts run, it joins the
 * license, detail, group-app and module tables into a nested snapshot. It stores that snapshot
 * AES-encrypted as the only type-2 row of T_LIC_Snapshot, then refreshes the group and module
 * runtime caches from the same encrypted string. After the scripts run, it gives out each group's
 * remaining count to synced users in row order and builds one signed RoaringBitmap of user indexes
 * per group. It then replaces T_LIC_GroupBitMap inside a transaction and pushes the bitmaps to the
 * cache. Both hooks catch any Exception and report it through the returned UpgradeResult instead
 * of throwing.
 */
package kd.bos.license.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.license.bean.LicGroupRuntime;
import kd.bos.license.bean.LicModuleRuntime;
import kd.bos.license.bean.RangeDate;
import kd.bos.license.config.AESUtil;
import kd.bos.license.engine.LicenseUserRelEngine;
import kd.bos.license.pojo.LicenseDetailSnapshot;
import kd.bos.license.pojo.LicenseGeneralSnapshot;
import kd.bos.license.pojo.LicenseGroupAppSnapshot;
import kd.bos.license.pojo.LicenseSnapshot;
import kd.bos.license.service.cache.LicenseCache;
import kd.bos.license.service.cache.LicenseCacheMrg;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

import org.roaringbitmap.RoaringBitmap;

public class LicenseBitMapUpgradeService implements IUpgradeService {

	private static Log logger = LogFactory.getLog(LicenseBitMapUpgradeService.class);

	/**
	 * 在执行sql脚本之前 重建许可快照并刷新分组、模块运行时缓存;
	 * 
	 * @param ver        即将升级到的版本
	 * @param iteration  即将升级到的迭代版本
	 * @param dbKey      数据库路由key
	 * @param sqlFileName
	 * @return
	 */
	@Override
	public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
		UpgradeResult result = new UpgradeResult();

		String licenseTable = "t_lic_license";
		String licenseDetailTable = "t_lic_licensedetail";
		String licenseGroupAppsTable = "t_lic_licensegroupapps";

		// The distributed lock is keyed by the current account id, so concurrent snapshot rebuilds
		// for one account run one at a time; try-with-resources releases it even when a step below
		// throws.
		try (DLock dlock = DLock.create("LicenseSnapShot_" + RequestContext.get().getAccountId())) {
			dlock.lock();

			StringBuilder sql = new StringBuilder()
					.append("SELECT tll.ftid,tll.fid fid,tll.ftype ftype,tll.fprodinstcode fprodinstcode,tll.fproductid fproductid,tll.fproductno fproductno,tll.fsoftwarecode fsoftwarecode,tll.findustry findustry,")
					.append("tll.fproductversion fproductversion,tll.factivedate factivedate,tll.fexpdate fexpdate,tll.fsoftwarename fsoftwarename,tll.fprodid fprodid,tll.fname fname,tll.fscenetype fscenetype,tlld.fentryid fentryid,tlld.fgroupid fgroupid,")
					.append("tlld.ftotalcount ftotalcount,tlld.fassignedcount fassignedcount,tlld.fremaincount fremaincount,tlld.fbegindate fbegindate,tlld.fenddate fenddate,tllga.fbizappid fbizappid,tllga.fmodulebegindate,tllga.fmoduleenddate,tlm.fnumber fmodulenumber from ")
					.append(licenseTable).append(" tll LEFT JOIN ").append(licenseDetailTable).append(" tlld on tll.fid = tlld.fid LEFT JOIN ")
					.append(licenseGroupAppsTable).append(" tllga ON tllga.fentryid = tlld.fentryid ")
					.append(" LEFT join t_lic_module tlm on tlm.fid = tllga.fmoduleid");

			// The LEFT JOINs repeat each license once per detail row and each detail once per
			// group-app row. The callback folds these flat rows back into a license → detail → app
			// tree, keeping licenses in first-seen order through the list.
			List<LicenseSnapshot> licenseGeneralSnapshotList = DB.query(DBRoute.base, sql.toString(), rs -> {

				List<LicenseSnapshot> licenseSnapshotList = new ArrayList<>(4);

				// Both maps collapse repeated join rows. The license map is keyed by license fid
				// and the detail map by detail entry id, so every header and detail object is
				// built only on its first row.
				Map<Long, LicenseSnapshot> licenseSnapshotMap = new HashMap<>(4);
				Map<Long, LicenseDetailSnapshot> licenseDetailSnapshotMap = new HashMap<>(16);

				// Seeding null, "0", "" and " " makes those values count as already seen, so a row
				// whose app id is one of them passes only if its module number is new. The set
				// spans all licenses and details, so an app or module is attached only the first
				// time it appears anywhere in the result.
				Set<String> appSet = new HashSet<String>(16);
				appSet.add(null);
				appSet.add("0");
				appSet.add("");
				appSet.add(" ");

				while (rs.next()) {

					long id = rs.getLong("fid");

					LicenseSnapshot licenseSnapshot = licenseSnapshotMap.get(id);

					if (licenseSnapshot == null) {

						String type = rs.getString("ftype");
						String prodInstCode = rs.getString("fprodinstcode");
						String productId = rs.getString("fproductid");
						String productNo = rs.getString("fproductno");
						String softwareCode = rs.getString("fsoftwarecode");
						String industry = rs.getString("findustry");
						String productVersion = rs.getString("fproductversion");
						java.sql.Date activeDate = rs.getDate("factivedate");
						java.sql.Date expDate = rs.getDate("fexpdate");
						String softwareName = rs.getString("fsoftwarename");
						String prodId = rs.getString("fprodid");
						String name = rs.getString("fname");
						String tid = rs.getString("ftid");

						licenseSnapshot = new LicenseSnapshot(id, type, prodInstCode, productId, productNo, softwareCode,
								industry, productVersion, activeDate, expDate, softwareName, prodId, name, tid);

						licenseSnapshot.setSceneType(rs.getString("fscenetype"));

						licenseSnapshotMap.put(id, licenseSnapshot);

						licenseSnapshotList.add(licenseSnapshot);

					}

					// A license with no detail rows comes back with a null entry id. It keeps its
					// header but gets no details or apps.
					String entryIdStr = rs.getString("fentryid");

					if (StringUtils.isEmpty(entryIdStr)) {
						continue;
					}

					long entryId = Long.parseLong(entryIdStr);

					LicenseDetailSnapshot licenseDetailSnapshot = licenseDetailSnapshotMap.get(entryId);
					// licenseSnapshot is never null here, because the branch above creates it for
					// the current fid before any detail is attached.
					if (licenseDetailSnapshot == null) {
						long groupId = rs.getLong("fgroupid");
						int totalCount = rs.getInt("ftotalcount");
						int assignCount = rs.getInt("fassignedcount");
						int remainCount = rs.getInt("fremaincount");
						java.sql.Date beginDate = rs.getDate("fbegindate");
						java.sql.Date endDate = rs.getDate("fenddate");

						licenseDetailSnapshot = new LicenseDetailSnapshot(groupId, totalCount, assignCount, remainCount,
								beginDate, endDate);

						licenseDetailSnapshotMap.put(entryId, licenseDetailSnapshot);

						licenseSnapshot.getDetailSnapshotList().add(licenseDetailSnapshot);
					}

					// 主应用标识
					String appId = rs.getString("fbizappid");
					
					String moduleNum = rs.getString("fmodulenumber");
					// The module number is checked only when the app id was already seen, because
					// && short-circuits. Example: app "0" with module "M1" is kept, since "0" is
					// pre-seeded and "M1" is new; a second row with "0" and "M1" is skipped
					// because both adds fail.
					if (!appSet.add(appId) && !appSet.add(moduleNum))
					{
						continue;
					}
					
					// A module with no dates of its own inherits the begin and end dates of its
					// license detail row.
					java.sql.Date moduleBeginDate = rs.getDate("fmodulebegindate");
					if (moduleBeginDate == null)
					{
						moduleBeginDate = rs.getDate("fbegindate");
					}
					java.sql.Date moduleEndDate = rs.getDate("fmoduleenddate");
					if (moduleEndDate == null)
					{
						moduleEndDate = rs.getDate("fenddate");
					}
					licenseDetailSnapshot.getAppSnapshotList().add(
							new LicenseGroupAppSnapshot(appId, moduleNum, moduleBeginDate, moduleEndDate));

				}

				return licenseSnapshotList;

			});

			LicenseGeneralSnapshot snapshot = new LicenseGeneralSnapshot();
			snapshot.setLicenseSnapshots(licenseGeneralSnapshotList);

			Map<String, String> cache = LicenseCacheMrg.getCache(LicenseCacheMrg.getType4isTemporaryLicense());
			// The temporary flag is set only when the cached value is exactly "1". The watermark
			// is shown unless the value is exactly "0", so a missing key gives temporary false and
			// watermark true.
			snapshot.setTempLic("1".equals(cache.get("isTemLic")));
			snapshot.setShowWaterMark(!"0".equals(cache.get("isShowWaterMark")));
			snapshot.setSceneType(cache.get("sceneType"));

			// Removing every existing type-2 snapshot before the insert leaves a single current
			// type-2 row.
			DB.execute(DBRoute.base, "DELETE FROM T_LIC_Snapshot WHERE FSNAPSHOTTYPE = ?", new Object[] {"2"});

			// 加密存储快照信息
			String data = AESUtil.encrypt(SerializationUtils.toJsonString(snapshot));

			// Blank output from encryption is treated as a failed AES-256 setup in the JDK and
			// aborts the hook through the catch below.
			if (StringUtils.isBlank(data)) {
				throw new KDException("please check jdk aes-256。");
			}

			DB.execute(DBRoute.base,
					"INSERT INTO T_LIC_Snapshot(FID, FDATA, FCREATETIME, FISTRIAL, FSNAPSHOTTYPE) VALUES (?, ?, ?, ?, ?)",
					new Object[] { DB.genLongId("T_LIC_Snapshot"), data, new java.util.Date(), "0", "2"});
			
			// Both reloads receive the encrypted string and decrypt and parse it themselves, so
			// the caches are built from exactly what was stored.
			reloadGroupRunTime(data);
			reloadModuleRuntime(data);

		} catch (Exception ex) {
			// Any exception is logged and turned into a failed result carrying its message; the
			// lock is already released by then.
			logger.error("LicenseBitMapUpgradeService before.", ex);
			result.setErrorInfo(ex.getMessage());
			result.setSuccess(false);
		}
		return result;
	}

	/**
	 * 执行sql脚本之后 按许可分组剩余数量重建用户许可位图;
	 * 
	 * @param ver
	 * @param iteration
	 * @param dbKey
	 * @param sqlFileName
	 * @return
	 */
	@Override
	public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {

		UpgradeResult result = new UpgradeResult();

		try {
			// Only assignments with sync status '1' in groups of type '1' are read. Ordering by
			// the assignment fid means earlier assignments take a group's remaining slots first.
			String sql = "select a.fgroupid, a.fuserid from t_lic_userlicensegroup a inner join t_lic_group b on a.fgroupid = b.fid where a.fsyncstatus = '1' and b.ftype = '1' order by a.fid";
			DB.query(DBRoute.base, sql, rs -> {

				Set<Long> userIds = new HashSet<>(1024);
				Map<Long, Set<Long>> groupUserMap = new HashMap<>(16);

				// Counts are decremented in this map as slots are handed out. An empty or missing
				// map returns false without touching the result, so the hook still returns the
				// result object unchanged.
				Map<Long, Integer> remainCountMap = LicenseCache.getGroupTotal();

				if (null == remainCountMap || remainCountMap.isEmpty()) {
					return false;
				}

				while (rs.next()) {
					long userId = rs.getLong("fuserid");
					long groupId = rs.getLong("fgroupid");

					Integer reCount = remainCountMap.get(groupId);

					// A group with no count, or one already used up, skips the row. Example: group
					// 7 with count 2 and rows for users A, B and C in fid order keeps A and B and
					// skips C. A repeated user-group row still uses a slot, even though the set
					// stores that user once.
					if (null == reCount || reCount <= 0) {
						continue;
					}

					remainCountMap.put(groupId, reCount - 1);

					userIds.add(userId);
					groupUserMap.computeIfAbsent(groupId, gid -> new HashSet<>()).add(userId);
				}

				// Users are translated into bitmap positions in a single batch. Users that receive
				// no index are dropped from every group below.
				Map<Long, Integer> userBitMapIndex = LicenseUserRelEngine.getUserBitMapIndex(userIds);

				Map<Long, List<Integer>> licUserRelMap = new HashMap<>(groupUserMap.size());

				for (Map.Entry<Long, Set<Long>> entry : groupUserMap.entrySet()) {
					Long groupId = entry.getKey();
					for (Long userId : entry.getValue()) {
						Integer index = userBitMapIndex.get(userId);

						if (null == index) {
							continue;
						}

						licUserRelMap.computeIfAbsent(groupId, key -> new ArrayList<Integer>()).add(index);
					}
				}

				// Any exception thrown while saving or signing passes out of the query callback
				// into the catch below and marks the result failed.
				reloadBitMap(licUserRelMap);

				return true;
			});
		} catch (Exception ex) {
			logger.error("LicenseBitMapUpgradeService after.", ex);
			result.setErrorInfo(ex.getMessage());
			result.setSuccess(false);
		}

		return result;
	}

	/**
	 * Decrypts the stored snapshot and caches one runtime entry per license group, keyed by group
	 * id, holding its number, total count, detail date range and the license's active and expiry
	 * dates.
	 */
	private void reloadGroupRunTime(String licenseData) {

		LicenseGeneralSnapshot snapshot = null;

		// A blank payload, or one that parses to null, leaves the existing group cache untouched.
		if (StringUtils.isBlank(licenseData)) {
			return;
		}

		String snapshotStr = AESUtil.decrypt(licenseData);

		// Parsing falls back to fastjson only when the platform serializer throws. A null result
		// from either path ends the method.
		try {
			snapshot = SerializationUtils.fromJsonString(snapshotStr, LicenseGeneralSnapshot.class);
		} catch (Exception ex) {
			// 解析失败时改用 fastjson 解析
			snapshot = JSON.parseObject(snapshotStr,LicenseGeneralSnapshot.class);
		}

		if (null == snapshot) {
			return;
		}

		// The group numbers loaded here act as a filter: a detail whose group id has no number in
		// t_lic_group gets no cache entry.
		Map<Long, String> allGroupIdAndNumber = new HashMap<>(16);
		Map<String, String> redisResult = new HashMap<>(16);

		// 查询所有许可分组
		DB.query(DBRoute.base, "select fid groupId ,fnumber groupNum from t_lic_group ", rs -> {
			while (rs.next()) {
				allGroupIdAndNumber.put(rs.getLong("groupId"), rs.getString("groupNum"));
			}
			return null;
		});

		List<LicenseSnapshot> licenseSnapshots = snapshot.getLicenseSnapshots();
		if (licenseSnapshots == null) {
			licenseSnapshots = new ArrayList<>(16);
		}

		for (LicenseSnapshot licenseSnapshot : licenseSnapshots) {
			java.util.Date licActivedate = licenseSnapshot.getActivedate();
			java.util.Date licExpdate = licenseSnapshot.getExpdate();

			List<LicenseDetailSnapshot> detailSnapshotList = licenseSnapshot.getDetailSnapshotList();
			if (CollectionUtils.isEmpty(detailSnapshotList)) {
				continue;
			}

			for (LicenseDetailSnapshot licenseDetailSnapshot : detailSnapshotList) {

				long groupId = licenseDetailSnapshot.getGroupId();
				String groupNumber = allGroupIdAndNumber.get(groupId);
				if (StringUtils.isBlank(groupNumber)) {
					continue;
				}

				int totalcount = licenseDetailSnapshot.getTotalcount();
				java.util.Date groupBegindate = licenseDetailSnapshot.getBegindate();
				java.util.Date groupEnddate = licenseDetailSnapshot.getEnddate();

				String groupStr = String.valueOf(groupId);

				List<RangeDate> rangeDates = new ArrayList<>(1);
				rangeDates.add(new RangeDate(groupBegindate, groupEnddate));

				LicGroupRuntime licGroupRuntime = new LicGroupRuntime(groupId, groupNumber, totalcount, rangeDates,
						licActivedate, licExpdate);
				// If one group occurs in several details or licenses, the last one visited
				// overwrites the earlier entries, so each group keeps a single date range.
				redisResult.put(groupStr, SerializationUtils.toJsonString(licGroupRuntime));
			}
		}
		// 给一个version
		String version = DB.genStringId("");
		// 放入版本号
		redisResult.put("version", version);
		// Clearing before putting removes entries for groups that are no longer licensed. The
		// fresh "version" value lets readers notice the replacement.
		LicenseCacheMrg.clearCache(LicenseCacheMrg.getLicGroupRuntimeType());
		LicenseCacheMrg.putCache(LicenseCacheMrg.getLicGroupRuntimeType(), redisResult);

		// 重置分组熔断标识
		LicenseCache.clearCircuitBreaker("group");

		logger.info("LicenseBitMapUpgradeService.reloadRedisCache putRedisCache. data : {}", redisResult);
	}

	/**
	 * Decrypts the stored snapshot and caches one date range per module number. It then adds a
	 * copy of each module's range under the id of every business app whose number matches that
	 * module.
	 */
	private void reloadModuleRuntime(String licenseData) {

		LicenseGeneralSnapshot snapshot = null;

		if (StringUtils.isBlank(licenseData)) {
			return;
		}

		String snapshotStr = AESUtil.decrypt(licenseData);

		try {
			snapshot = SerializationUtils.fromJsonString(snapshotStr, LicenseGeneralSnapshot.class);
		} catch (Exception ex) {
			// 解析失败时改用 fastjson 解析
			snapshot = JSON.parseObject(snapshotStr,LicenseGeneralSnapshot.class);
		}

		if (null == snapshot) {
			return;
		}
		// 缓存的key为模块编码或应用id，值为对应的有效期区间

		Map<String, String> redisResult = new HashMap<>(16);
		Map<String, LicModuleRuntime> result = new HashMap<>(16);

		List<LicenseSnapshot> licenseSnapshots = snapshot.getLicenseSnapshots();
		if (licenseSnapshots == null) {
			licenseSnapshots = new ArrayList<>(16);
		}

		// Keys are module numbers lowercased with the English locale; values are the module
		// numbers exactly as stored, used below to find the module entry for an app number.
		Map<String, String> appNumToModuleNum = new HashMap<>(16);

		for (LicenseSnapshot licenseSnapshot : licenseSnapshots) {

			List<LicenseDetailSnapshot> detailSnapshotList = licenseSnapshot.getDetailSnapshotList();
			if (CollectionUtils.isEmpty(detailSnapshotList)) {
				continue;
			}

			for (LicenseDetailSnapshot licenseDetailSnapshot : detailSnapshotList) {

				List<LicenseGroupAppSnapshot> appSnapshotList = licenseDetailSnapshot.getAppSnapshotList();
				if (CollectionUtils.isEmpty(appSnapshotList)) {
					continue;
				}

				for (LicenseGroupAppSnapshot licenseGroupAppSnapshot : appSnapshotList) {
					if (null == licenseGroupAppSnapshot) {
						continue;
					}
					String moduleNumber = licenseGroupAppSnapshot.getModule();
					if (StringUtils.isBlank(moduleNumber)) {
						continue;
					}
					appNumToModuleNum.put(moduleNumber.toLowerCase(Locale.ENGLISH), moduleNumber);
					java.util.Date moduleBeginDate = licenseGroupAppSnapshot.getModuleBeginDate();
					java.util.Date moduleEndDate = licenseGroupAppSnapshot.getModuleEndDate();
					List<RangeDate> rangeDates = new ArrayList<>(1);
					rangeDates.add(new RangeDate(moduleBeginDate, moduleEndDate));

					LicModuleRuntime licModuleRuntime = new LicModuleRuntime(moduleNumber, rangeDates);
					// A module listed under several details keeps only the date range of the last
					// one visited.
					result.put(moduleNumber, licModuleRuntime);
					redisResult.put(moduleNumber, SerializationUtils.toJsonString(licModuleRuntime));
				}
			}
		}
		
		// The metadata query is skipped when no module number was found, and then only the version
		// key is cached.
		if (!appNumToModuleNum.isEmpty())
		{
			DB.query(DBRoute.meta, "select fid appId, fnumber appNum from t_meta_bizapp;", rs -> {
			 
				while (rs.next()) {
					String appId = rs.getString("appId");
					String number = rs.getString("appNum");
					// The app number is looked up as returned, without lowercasing. Example:
					// module "FI" is stored under key "fi", so an app numbered "fi" inherits FI's
					// ranges, while an app numbered "FI" finds no key and is skipped.
					LicModuleRuntime licModuleNumRuntime = result.get(appNumToModuleNum.get(number));
					if (null == licModuleNumRuntime) {
						continue;
					}
					LicModuleRuntime licappIdRuntime = new LicModuleRuntime(appId, licModuleNumRuntime.getRangeDates());
					result.put(appId, licappIdRuntime);
					redisResult.put(appId, SerializationUtils.toJsonString(licappIdRuntime));
				}
				
				return null;
			});
		}

		// The module cache is cleared and refilled as a whole under a new version, and the
		// "module" circuit-breaker entry is then cleared.
		String version = DB.genStringId("");
		redisResult.put("version", version);
		LicenseCacheMrg.clearCache(LicenseCacheMrg.getLicModuelRuntimeType());
		LicenseCacheMrg.putCache(LicenseCacheMrg.getLicModuelRuntimeType(), redisResult);
		
		// 重置模块熔断标识
		LicenseCacheMrg.clearCache(LicenseCacheMrg.getLicenseCircuitBreakerType(),
				"module");
		
		logger.info("LicModuleRuntimeUtil.reloadRedisCache putRedisCache end . data : {}", redisResult);

	}

	/**
	 * 保存许可分组的用户位图并刷新缓存
	 *
	 * @param licUserRelMap key:许可分组id ； value：用户位图索引
	 */
	private void reloadBitMap(Map<Long, List<Integer>> licUserRelMap) {
		// A null or empty map returns at once, so T_LIC_GroupBitMap and the bitmap cache keep
		// their previous contents.
		if (CollectionUtils.isEmpty(licUserRelMap)) {
			return;
		}

		// 序列化并加签后的位图信息
		List<Map<String, Object>> userRelInfos = generateLicUserRelInfo(licUserRelMap);
		java.util.Date now = TimeServiceHelper.now();
		// Each row gets a new global id, and all rows share one creation time taken before the
		// transaction starts.
		List<Object[]> params = new ArrayList<>(userRelInfos.size());
		userRelInfos.forEach(relInfo -> {
			params.add(
					new Object[] { DB.genGlobalLongId(), relInfo.get("groupId"), relInfo.get("byte"),
							relInfo.get("sign"), now });
		});

		// 修改数据库数据
		try (TXHandle tx = TX.required("save_or_update_lic_rel_bit_tx")) {
			// Deleting all rows and batch-inserting the new ones share one transaction. A failure
			// marks it for rollback and rethrows, so the old bitmaps stay in place and the cache
			// update is not reached.
			try {
				DB.execute(DBRoute.base, "delete from T_LIC_GroupBitMap;");
				DB.executeBatch(DBRoute.base,
						"insert into T_LIC_GroupBitMap (fid, fgroupid, fbitmap, fsign, fcreatetime) values (?, ?, ?, ?, ?);",
						params);
			} catch (Exception ex) {
				tx.markRollback();
				logger.error("存储位图信息异常", ex);
				throw ex;
			}
			// 刷新缓存
			Map<Long, RoaringBitmap> bitMap = new HashMap<>(16);
			// Each bitmap is rebuilt from the exact bytes just stored, deserialized with the
			// current account id and its group id, so the cache matches the database rows.
			for (Map<String, Object> info : userRelInfos) {
				byte[] bytes = (byte[]) info.get("byte");
				Long groupId = (Long) info.get("groupId");
				RequestContext context = RequestContext.get();
				String currAccountId = context.getAccountId();
				RoaringBitmap roaringBitMap = LicenseUserRelEngine.desRoaringBitmapByteArr(bytes, currAccountId,
						groupId);
				bitMap.put(groupId, roaringBitMap);
			}
			// The cache is written while the transaction handle is still open, before it closes at
			// the end of this block.
			updateCache(bitMap, LicenseCacheMrg.getType4UserGroupBitMap());
		}
	}

	/**
	 * Builds one record per group with the serialized bitmap and its signature. All groups are
	 * signed in one call, and the method fails if any group comes back without a signature.
	 */
	private List<Map<String, Object>> generateLicUserRelInfo(Map<Long, List<Integer>> licUserRelMap) {
		// 位图验签
		Map<String, String> signMap = new HashMap<>(licUserRelMap.size());
		// 返回结果数据
		List<Map<String, Object>> licUserRelInfos = new ArrayList<>(licUserRelMap.size());
		// 遍历许可分组
		for (Map.Entry<Long, List<Integer>> entry : licUserRelMap.entrySet()) {
			int[] userIndexes = entry.getValue().stream().mapToInt(idx -> idx).toArray();
			RoaringBitmap bit = RoaringBitmap.bitmapOf(userIndexes);
			// runOptimize switches runs of consecutive indexes to run-length containers before
			// serialization, which only changes the stored size.
			bit.runOptimize();

			// 获取序列化后的字节数组
			byte[] bytes = LicenseUserRelEngine.serRoaringBitmap(bit);

			// 序列化结果
			Map<String, Object> map = new HashMap<String, Object>(16);
			map.put("groupId", entry.getKey());
			map.put("byte", bytes);
			licUserRelInfos.add(map);
			// 位图对应值，用于签名
			String digest = Arrays.stream(bit.toArray()).mapToObj(String::valueOf).collect(Collectors.joining(""));
			signMap.put(String.valueOf(entry.getKey()), digest);
		}
		JSONObject data = generateSignature(signMap);
		for (Map<String, Object> info : licUserRelInfos) {
			// Signatures are matched back by the group id's decimal string, the same key used when
			// building signMap.
			String sign = data.getString(String.valueOf(info.get("groupId")));
			if (StringUtils.isBlank(sign)) {
				throw new KDBizException("generateSignature sign is Blank. ");
			}
			info.put("sign", sign);
		}
		return licUserRelInfos;
	}

	/**
	 * Signs all digests with the encryption scheme numbered LICENCE-SIGNATURE. It returns the
	 * "data" object that maps each group id to its signature, or throws.
	 */
	private JSONObject generateSignature(Map<String, String> signMap) {

		JSONObject signJson = null;
		String sql = "select fid from t_perm_encryptionscheme where fnumber = 'LICENCE-SIGNATURE' ";
		try (DataSet data = DB.queryDataSet("queryLicenseScheme", DBRoute.base, sql)) {
			// Only the first matching scheme row is used. When no row exists, signJson stays null
			// and the exception below is thrown.
			if (data != null && !data.isEmpty()) {
				Long schemeId = data.next().getLong("fid");
				signJson = PermissionServiceHelper.generateSignature(signMap, schemeId);
			}
		}
		if (null == signJson) {
			throw new KDBizException("PermissionServiceHelper.generateSignature get signJson is null.");
		}

		String accountId = RequestContext.get().getAccountId();

		// A missing "success" flag reads as false, so the call is treated as failed and its
		// "description" becomes the exception message.
		boolean success = signJson.getBooleanValue("success");

		if (success) {
			JSONObject data = signJson.getJSONObject("data");

			if (Objects.nonNull(data)) {
				return data;
			}

			throw new KDException("PermissionServiceHelper.generateSignature get data is null.");
		}

		// The failure is logged with the account id before it is thrown, so the upgrade log shows
		// which data center could not sign.
		String msg = signJson.getString("description");

		KDBizException bizEx = new KDBizException(msg);

		logger.error(String.format("数据中心【%s】许可加签失败...", accountId), bizEx);

		throw bizEx;
	}

	/**
	 * Stores each serialized bitmap under its group id string, with a new "VERSION" value. The
	 * existing entries of this cache type are not cleared first.
	 */
	private static void updateCache(Map<Long, RoaringBitmap> bitMap, String type) {
		Map<String, String> cacheData = new HashMap<>(bitMap.size());
		for (Map.Entry<Long, RoaringBitmap> entry : bitMap.entrySet()) {
			byte[] bytes = LicenseUserRelEngine.serRoaringBitmap(entry.getValue());
			// ISO-8859-1 maps each byte to one char, so the string turns back into the same bytes
			// when re-encoded with that charset.
			cacheData.put(String.valueOf(entry.getKey()), new String(bytes, StandardCharsets.ISO_8859_1));
		}
		cacheData.put("VERSION", DB.genStringId(""));
		LicenseCacheMrg.putCache(type, cacheData);
	}
}
