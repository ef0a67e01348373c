/*
 * Builds the license control configuration by merging the platform control lists packaged as
 * encrypted resources with the control lists shipped by each installed ISV product, and offers
 * helpers that encrypt and decrypt control-list text. getLicenseConfigImpl picks a product version
 * and license model type, decrypts and parses every matching platform file into one group
 * collection, and builds a separate collection for the latest platform files. For each ISV product
 * it reads a signature from licenseControl_<prod>.config, checks it against an MD5 of
 * licenseModel_<prod>.config with a product-specific public key, and only then parses the model
 * XML into group entries, resolving app and group numbers to ids and writing per-product data into
 * the license cache. getLicenseConfig returns the same kind of object through a remote service
 * call. Platform file failures are fatal only for model type 4, while an ISV failure leaves the
 * platform groups in place and trips the "isvCtrl" circuit breaker.
 */
package kd.bos.license.config;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.validation.constraints.NotNull;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.license.api.bean.ISVProdInfo;
import kd.bos.license.service.cache.LicenseCache;
import kd.bos.license.service.cache.LicenseCacheMrg;
import kd.bos.license.util.EncryptUtil;
import kd.bos.license.util.LicenseDefauleDataUtil;
import kd.bos.license.util.LicenseUtil;
import kd.bos.log.api.AppLogInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.devportal.DevVerifyServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.log.LogServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.InputSource;

public class LicenseConfigHelper {

    private static final Log logger = LogFactory.getLog(LicenseConfigHelper.class);
    private static final String LICENSEGROUPENTITY = "lic_group";
    private static final String ENTITY_PRODUCT = "lic_isvprod";
    /**
     * Shared, field-free instance used only by EncryStringToString and StringToEncryString;
     * EncryStringToByte uses EncryptUtil instead.
     */
    private static final CryptoAlgorithm ca = new RSACryptoAlgorithm();

    /**
     * 微服务接口调用
     */
    public static LicenseConfig getLicenseConfig() {
        // Asks the basedata service for its ILicenseService.getLicenseConfig result, so the merge
        // happens on the service side rather than in this process.
        Object licenseConfig = DispatchServiceHelper.invokeBOSService("basedata", "ILicenseService", "getLicenseConfig");
        // A null reply or a reply of any other type is logged and turned into null, so callers
        // must check for null.
        if (licenseConfig instanceof LicenseConfig)
            return (LicenseConfig) licenseConfig;
        logger.error("微服务调用获取控制清单失败");
        return null;
    }

    /**
     * 获取控制清单：合并BOS控制清单和ISV控制清单
     */
    public static LicenseConfig getLicenseConfigImpl() {
        // Steps run in a fixed order: resolve version and model type, load the platform files,
        // load the latest platform files into their own collection, then append ISV groups; each
        // stage handles its own failures.
        LicenseConfig config = new LicenseConfig();
        // Fallback used when an OEM environment reports no product version at all.
        String productVersion = "7.0";
        boolean isOEM = DevVerifyServiceHelper.isOEMEnv();
        int modelType = LicenseServiceHelper.getModeType();
        boolean xkKitModel = false;
        if (isOEM) {
            //OEM环境version特殊处理，取产品信息中最新的版本号
            String version = null;
            List<Map<String, String>> productInfos = LicenseServiceHelper.getProductInfos();
            if (!CollectionUtils.isEmpty(productInfos)) {
                for (Map<String, String> productInfo : productInfos) {
                    String productversion = productInfo.get("productversion");
                    // The first version seen is kept, then replaced whenever
                    // compareVersion(candidate, kept) returns true; with no product infos the
                    // version stays "7.0".
                    if (null == version || LicenseUtil.compareVersion(productversion, version)) {
                        version = productversion;
                    }
                }
            }
            if (null != version) {
                productVersion = version;
            }
        } else {
            productVersion = LicenseServiceHelper.getProductVersion();
        }

        // Only model types 2 and 4 consult this count; a nonzero total sets xkKitModel, which
        // changes which file names getXkLicConfigFileName returns.
        if (4 == modelType || 2 == modelType) {
            xkKitModel = LicenseServiceHelper.getTotalNumber("2057507009338585088") == 0 ? false : true;
        }

        // 读取BOS控制清单
        List<String> fileNames = getLicenseControlListFileName(modelType, productVersion, xkKitModel);

        // Groups from every file are appended in list order; nothing here removes duplicates
        // across files.
        for (String fileName : fileNames) {
            try {
                String encryText = readLicenseConfig(fileName);
                byte[] xml = EncryStringToByte(encryText);

                config.getAppBizObjGroupCol().addAll(LicenseConfig.createByString(xml).getAppBizObjGroupCol());
            } catch (Exception e) {
                logger.error("License getLicenseConfig Error : Can't parse license configfile,please check!" + e);
                // For model type 4 a single unreadable or undecryptable file aborts the whole
                // build; other model types log it and continue with the remaining files.
                if (4 == modelType) {
                    throw new KDException(BosErrorCode.configNotFound, "License getLicenseConfig Error : Can't parse license configfile,please check!");
                }
            }
        }

        // 获取最新版本的BOS控件清单
        try {
            // Failures here are always fatal, whatever the model type, because any exception is
            // rethrown as configNotFound.
            config.setLastestAppBizObjGroupCol(getLatestLicCtrlCol(modelType, productVersion, xkKitModel));
        } catch (Exception e) {
            logger.error("解析最新版本的许可控制清单信息异常", e);
            throw new KDException(BosErrorCode.configNotFound, "Latest licenseconfig file not found ");
        }

        // 读取ISV控制清单
        try {
            // The ISV groups are built into a separate collection first, so on failure nothing
            // partial is appended; success clears the "isvCtrl" circuit breaker.
            config.getAppBizObjGroupCol().addAll(getAllIsvPordAppBizObjGroupCol());
            LicenseCache.clearCircuitBreaker("isvCtrl");
        } catch (Exception e) {
            logger.error("解析ISV许可控制清单信息异常,isv license config file parse error.", e);
            // 监控日志
            AppLogInfo appLogInfo = new AppLogInfo();
            appLogInfo.setBizAppID("83bfebc8000037ac");
            appLogInfo.setBizObjID("lic_license");
            appLogInfo.setOpDescription(ResManager.loadKDString("加载ISV控制清单失败，详情请查看monitor日志，关键字：license config。", "LicenseConfigHelper_6", "bos-license-business"));
            appLogInfo.setOpName(ResManager.loadKDString("加载ISV控制清单", "LicenseConfigHelper_7", "bos-license-business"));
            LogServiceHelper.addLog(appLogInfo);
            // On failure the config is still returned with only platform groups, and the circuit
            // breaker entry records the ISV load outcome for later checks.
            LicenseCacheMrg.putCache(LicenseCacheMrg.getLicenseCircuitBreakerType(), "isvCtrl", "DATA_LOADED");
        }

        return config;
    }

    /**
     * Model type 3 with any version other than "7.0" loads the "7.0" file list; model types 2 and
     * 4 load the same file names used for the main list; every other case returns an empty
     * collection.
     */
    private static AppBizObjGroupCollection getLatestLicCtrlCol(int modelType, String productVersion, boolean xkKitModel) {
        LicenseConfig config = new LicenseConfig();
        List<String> fileNames = new ArrayList<>(16);
        if (modelType == 3 && !productVersion.equals("7.0")) {
            fileNames.addAll(LicenseDefauleDataUtil.LICENSE_CONFIGFILE_PATH_MAP.get("7.0"));
        }

        if (modelType == 4 || modelType == 2) {
            fileNames.addAll(LicenseDefauleDataUtil.getXkLicConfigFileName(modelType, productVersion, xkKitModel));
        }

        for (String fileName : fileNames) {
            try {
                String encryText = readLicenseConfig(fileName);
                byte[] xml = EncryStringToByte(encryText);
                config.getAppBizObjGroupCol().addAll(LicenseConfig.createByString(xml).getAppBizObjGroupCol());
            } catch (Exception e) {
                logger.error("加载Latest许可控制清单失败，控件清单文件名为：" + fileName, e);
                if (4 == modelType) {
                    throw new KDException(BosErrorCode.configNotFound, fileName + " not found. ");
                }
            }
        }

        return config.getAppBizObjGroupCol();
    }


    private static String readLicenseConfig(String fileName) {
        // The name is passed as given, so Class.getResourceAsStream resolves it relative to
        // LicenseConfig's package unless it starts with "/". Lines are read as UTF-8 and joined
        // without separators, and a missing resource or read failure becomes configNotFound.
        try (InputStream in = (LicenseConfig.class).getResourceAsStream(fileName)) {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
                final StringBuilder builder = new StringBuilder();
                String s;
                while ((s = reader.readLine()) != null)
                    builder.append(s);
                return builder.toString();
            }
        } catch (Exception e) {
            logger.error("读取许可控制清单文件失败，文件名为:" + fileName, e);
            throw new KDException(BosErrorCode.configNotFound, fileName + " not found ");
        }
    }


    /**
     * 获取控制清单文件名
     */
    private static List<String> getLicenseControlListFileName(int modelType, String productVersion, boolean xkKitModel) {
        // For model types other than 2 and 4 the list is looked up by version, with the "7.0"
        // entry used when that version has no entry or an empty one; for example "8.0" with no
        // mapping yields the "7.0" files.
        if (modelType != 2 && modelType != 4) {
            List<String> configs = LicenseDefauleDataUtil.LICENSE_CONFIGFILE_PATH_MAP.get(productVersion);
            if (CollectionUtils.isEmpty(configs)) {
                configs = LicenseDefauleDataUtil.LICENSE_CONFIGFILE_PATH_MAP.get("7.0");
            }
            return configs;
        } else {
            return LicenseDefauleDataUtil.getXkLicConfigFileName(modelType, productVersion, xkKitModel);
        }
    }

    /**
     * 获取所有ISV产品的控制清单
     */
    private static AppBizObjGroupCollection getAllIsvPordAppBizObjGroupCol() {
        // Returns an empty collection when the license cache holds no ISV products, without
        // touching the database.
        logger.info("getAllIsvPordAppBizObjGroupCol()");
        AppBizObjGroupCollection isvPordAppBizObjGroupCol = new AppBizObjGroupCollection();
        // ISV产品信息从ISV产品的缓存里获取
        List<ISVProdInfo> isvProds = LicenseCache.getAllISVProd();
        if (isvProds == null || isvProds.isEmpty()) {
            return isvPordAppBizObjGroupCol;
        }

        // Maps group number to group id once for all products; if two rows share a number, the
        // later row wins.
        String groupSql = "select fid, fnumber from t_lic_group";
        Map<String, String> groupNumberIdMap = DB.query(DBRoute.base, groupSql, new ResultSetHandler<Map<String, String>>() {
            @Override
            public Map<String, String> handle(ResultSet rs) throws Exception {
                Map<String, String> groupNumberIdMap = new HashMap<>(16);
                while (rs.next()) {
                    String id = rs.getString("fid");
                    String number = rs.getString("fnumber");
                    groupNumberIdMap.put(number, id);
                }

                return groupNumberIdMap;
            }
        });
        // An exception from any single product, such as a failed signature check, propagates and
        // makes the caller drop every ISV group.
        for (ISVProdInfo isvProd : isvProds) {
            AppBizObjGroupCollection isvPordAppBizObjGroups = getAllIsvPordAppBizObjGroups(isvProd, groupNumberIdMap);
            if (isvPordAppBizObjGroups != null && !isvPordAppBizObjGroups.isEmpty()) {
                isvPordAppBizObjGroupCol.addAll(isvPordAppBizObjGroups);
            }
        }
        return isvPordAppBizObjGroupCol;
    }

    /**
     * Needs the group number-to-id map from getAllIsvPordAppBizObjGroupCol; the signature and
     * model text are read before verification, so a missing or empty file fails before any
     * parsing.
     */
    private static AppBizObjGroupCollection getAllIsvPordAppBizObjGroups(ISVProdInfo isvProd, Map<String, String> groupNumberIdMap) {
        AppBizObjGroupCollection isvPordAppBizObjGroupCol = new AppBizObjGroupCollection();

        String prodNumber = isvProd.getProdNumber();
        String licModelFileName = "licenseModel_" + prodNumber + ".config";
        String licCtrlFileName = "licenseControl_" + prodNumber + ".config";
        logger.info("prodNumber:{},licModelFileName:{},licCtrlFileName:{} ", prodNumber, licModelFileName, licCtrlFileName);

        String signData = getSignData(licCtrlFileName);

        // 从模型文件中组装控制清单数据
        String licModelFileStr = getLicModelFileStr(licModelFileName);

        // 签名验证
        Boolean isValided = verifyLicCtrl(licModelFileName, signData, prodNumber);
        // Verification is outside the parsing try block, so this exception reaches the caller as
        // is rather than being rewrapped as a parse error.
        if (!isValided) {
            logger.error("ISV产品许可控制模型文件验签失败，ISV产品许可控制模型文件： " + licModelFileName + ", 签名: " + signData);
            throw new KDException(BosErrorCode.configParseException,
                    ResManager.loadKDString("ISV产品许可控制模型文件验签失败，ISV产品许可控制模型文件： %1$s, 签名: %2$s", "LicenseConfigHelper_0","bos-license-business"),
                    licModelFileName, signData);
        }

        // 解析
        try (StringReader reader = new StringReader(licModelFileStr)) {
            // Null caches are replaced by empty maps so getAppId can call isEmpty and get without
            // null checks.
            Map<String, String> appNumbers = AppMetadataCache.getAppNumbers();
            if (null == appNumbers) {
                appNumbers = new HashMap<>(0);
            }
            Map<String, AppInfo> allAppInfo = AppMetadataCache.getAllAppInfo();
            if (null == allAppInfo) {
                allAppInfo = new HashMap<>(0);
            }

            InputSource source = new InputSource(reader);
            SAXReader sax = SAXReader.createDefault();
            Document document = sax.read(source);
            Element rootElement = document.getRootElement();

            // A model file without an AppBizObjGroupMaps element makes this line throw, which the
            // outer catch turns into a configParseException for the whole product.
            List<Element> appBizObjGroupMapList = rootElement.element("AppBizObjGroupMaps").elements("AppBizObjGroupMap");
            // Declared outside the loop, so when an element fails partway, the error log shows the
            // values set so far for that element and, for fields not yet reached, those left from
            // the previous element.
            String appID = null;
            String bizObjID = null;
            String groupID = null;
            String moduleNumber = null;
            AppBizObjGroupInfo appBizObjGroupInfo = null;
            Map<String, String> bizObj2Prod = new HashMap<>(appBizObjGroupMapList.size());
            // A failing element is logged and skipped, so one malformed mapping does not drop the
            // product's other mappings.
            for (Element element : appBizObjGroupMapList) {
                try {
                    appID = element.attribute("BizModule").getValue();
                    appID = getAppId(appID, appNumbers, allAppInfo);
                    bizObjID = element.attribute("ObjectId").getValue();
                    groupID = element.attribute("ApplicationGroupId").getValue();
                    // ApplicationGroupId may hold a group number; it becomes the matching fid when
                    // t_lic_group has one, otherwise the raw value is kept.
                    if (groupNumberIdMap != null && groupNumberIdMap.get(groupID) != null) {
                        groupID = groupNumberIdMap.get(groupID);
                    }

                    moduleNumber = "";
                    // SubModule is optional and defaults to an empty module id.
                    if (element.attribute("SubModule") != null)
                        moduleNumber = element.attribute("SubModule").getValue();
                    appBizObjGroupInfo = new AppBizObjGroupInfo();
                    appBizObjGroupInfo.setAppID(appID);
                    appBizObjGroupInfo.setBizObjID(bizObjID);
                    appBizObjGroupInfo.setGroupID(groupID);
                    appBizObjGroupInfo.setModuleID(moduleNumber);
                    isvPordAppBizObjGroupCol.add(appBizObjGroupInfo);
                    // Repeated ObjectId values collapse to one entry, all pointing at this
                    // product.
                    bizObj2Prod.put(bizObjID, prodNumber);// 单据与产品对应关系
                } catch (Exception e1) {
                    logger.error("ISV Product LicenseCtrl appID: " + appID + ", bizObjID: " + bizObjID + ", groupID: " + groupID + ", moduleNumber: " + moduleNumber + ", parse Error.", e1);
                }
            }
            // Written once per product with that product's business-object map.
            String type4IsvBizObjProd = LicenseCacheMrg.getType4IsvBizObjProd();
            // 单据-产品 对应
            LicenseCacheMrg.putCache(type4IsvBizObjProd, bizObj2Prod);

            // ModuleCtrl is optional; with Isv "abc" and product "P1" the cache key is "abc-P1"
            // and the value is the Version attribute.
            Element moduleCtrl = rootElement.element("ModuleCtrl");
            if (moduleCtrl != null) {
                String isv = moduleCtrl.attributeValue("Isv");
                String version = moduleCtrl.attributeValue("Version");
                String key = isv + "-" + prodNumber;
                String type4LicenseModuleCtrlVersion = LicenseCacheMrg.getType4ModuleCtrlVersion();
                LicenseCacheMrg.putCache(type4LicenseModuleCtrlVersion, key, version);
            }
        } catch (Exception e) {
            logger.error("解析" + licModelFileName + "ISV控制清单异常", e);
            throw new KDException(BosErrorCode.configParseException, licModelFileName + " parse error");
        }

        return isvPordAppBizObjGroupCol;
    }

    /**
     * Both maps must be non-null; getAllIsvPordAppBizObjGroups supplies empty maps in place of
     * null.
     */
    private static String getAppId(String appIdOrNumber, @NotNull Map<String, String> appNumbers, @NotNull Map<String, AppInfo> allAppInfo) {
        // With no app-number data every value goes to AppMetadataCache.getAppInfo, and the AppInfo
        // id replaces it when found.
        if (appNumbers.isEmpty()) {
            AppInfo appInfo = AppMetadataCache.getAppInfo(appIdOrNumber);
            if (appInfo != null) {
                appIdOrNumber = appInfo.getId();
            }
            return appIdOrNumber;
        }
        // A value that is a key with a non-empty entry in appNumbers is returned unchanged;
        // otherwise it is looked up in allAppInfo, then AppMetadataCache, and swapped for the
        // found id, or kept when neither knows it.
        String appNumber = appNumbers.get(appIdOrNumber);
        if (StringUtils.isEmpty(appNumber)) {
            AppInfo appInfo = allAppInfo.get(appIdOrNumber);
            if (null == appInfo) {
                logger.error("allAppInfo 中无编码为" + appIdOrNumber + "的应用，可能是环境中无此元数据。");
                appInfo = AppMetadataCache.getAppInfo(appIdOrNumber);
            }
            return (null == appInfo) ? appIdOrNumber : appInfo.getId();
        }
        return appIdOrNumber;
    }

    /**
     * Reads the model file from the classpath root using the platform default charset; a missing
     * file gives configNotFound and empty content gives configParseException.
     */
    private static String getLicModelFileStr(String licModelFileName) {
        String licModelFileStr;
        StringBuilder sb = new StringBuilder();
        try (InputStream in = (LicenseConfig.class).getResourceAsStream("/" + licModelFileName)){
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(in))){
                String str = null;
                // Reading stops at the first empty line, and lines are joined without separators.
                while (StringUtils.isNotEmpty((str = reader.readLine()))) {
                    sb.append(str);
                }
            }
        } catch (Exception e) {
            logger.error("读取" + licModelFileName + "ISV产品许可控制模型文件异常", e);
            throw new KDException(BosErrorCode.configNotFound, "can't found " + licModelFileName);
        }
        licModelFileStr = sb.toString();
        if (StringUtils.isEmpty(licModelFileStr)) {
            logger.info(licModelFileName + "读取到的xml字符串为空");
            throw new KDException(BosErrorCode.configParseException,
                    String.format(ResManager.loadKDString("%1$s读取到的xml字符串为空", "LicenseConfigHelper_2", "bos-license-business"), licModelFileName));
        }
        return licModelFileStr;
    }

    /**
     * The digest comes from the raw resource bytes, not from the joined string parsed later; any
     * exception from RSAUtil.verify counts as a failed check.
     */
    private static Boolean verifyLicCtrl(String licModelFileName, String signData, String productNumber) {
        Boolean isValided = false;
        // 检测ISV许可控制清单模型文件
        String md5 = getMD5Checksum(licModelFileName);
        String publicKey = getPubKey(productNumber);
        logger.info("md5:{},publicKey:{},signData:{}", md5, publicKey, signData);

        try {
            isValided = RSAUtil.verify(md5, publicKey, signData);
        } catch (Exception e) {
            logger.error("ISV产品许可控制模型文件验签异常", e);
            isValided = false;
        }

        return isValided;
    }

    /**
     * Exact product numbers are checked before substring matches, and any product matching none of
     * the four cases uses the common ISV key.
     */
    private static String getPubKey(String productNumber) {
        if ("GDF".equals(productNumber)) {
            return EncryptUtil.getKey("LicenseConfigPublicKey_GDF");
        }
        //AMDM
        if ("AMDM".equals(productNumber)) {
            return EncryptUtil.getKey("LicenseConfigPublicKey_AMDM");
        }
        //xn_lsm
        if (kd.bos.dataentity.utils.StringUtils.contains(productNumber, "xn_lsm")) {
            return EncryptUtil.getKey("LicenseConfigPublicKey_XN_LSM");
        }
        //kingdee_cosmicrpa_cloud
        if (kd.bos.dataentity.utils.StringUtils.contains(productNumber, "kingdee_cosmicrpa_cloud")) {
            return EncryptUtil.getKey("LicenseConfigPublicKey_COSMICRPA");
        }

        return EncryptUtil.getKey("LicenseConfigPublicKey_COMMON_ISV");
    }

    /**
     * Reads the resource from the classpath root in 1024-byte chunks and returns the 16-byte MD5
     * digest; a missing resource or read error is thrown to the caller.
     */
    public static byte[] createChecksum(String filename) throws Exception {
        try (InputStream in = (LicenseConfig.class).getResourceAsStream("/" + filename)){
            byte[] buffer = new byte[1024];
            MessageDigest complete = MessageDigest.getInstance(new String(new char[]{'M', 'D', '5'}));
            int numRead;
            // read returns -1 only at end of stream; a zero-length read adds nothing and the loop
            // goes on.
            do {
                numRead = in.read(buffer);
                if (numRead > 0) {
                    complete.update(buffer, 0, numRead);
                }
            } while (numRead != -1);
            byte[] digest = complete.digest();
            return digest;
        }
    }

    // 摘要字节数组转为十六进制字符串
    public static String getMD5Checksum(String filename) {
        StringBuilder result = new StringBuilder();
        try {
            byte[] b = createChecksum(filename);
            for (int i = 0; i < b.length; i++) {
                // Adding 0x100 forces three hex digits, and substring(1) keeps the last two: byte
                // 0x0A gives 266, "10a", "0a"; byte -1 gives 255+256 = 511, "1ff", "ff".
                result.append(
                        Integer.toString((b[i] & 0xff) + 0x100, 16).substring(1));
            }
        } catch (Exception e) {
            // Any failure is only logged, so the result can be an empty or partial string and the
            // signature check then runs on it.
            logger.error(e.getMessage(), e);
        }
        return result.toString();
    }

    /**
     * Reads the control file like getLicModelFileStr does, stopping at the first empty line, then
     * takes the SignData attribute of the root's Sign element; a missing file, empty content, bad
     * XML or missing signature each throw.
     */
    private static String getSignData(String licCtrlFileName) {
        String signData = null;
        String xmlString;
        StringBuilder sb = new StringBuilder();
        try (InputStream in = (LicenseConfig.class).getResourceAsStream("/" + licCtrlFileName)){
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(in))){
                String str = null;
                while (StringUtils.isNotEmpty((str = reader.readLine()))) {
                    sb.append(str);
                }
            }
        } catch (Exception e) {
            logger.error("读取" + licCtrlFileName + "ISV控制清单异常", e);
            throw new KDException(BosErrorCode.configNotFound, "can't found " + licCtrlFileName);
        }
        xmlString = sb.toString();
        if (StringUtils.isEmpty(xmlString)) {
            logger.info(licCtrlFileName + "读取到的xml字符串为空");
            throw new KDException(BosErrorCode.configParseException,
                    String.format(ResManager.loadKDString("%1$s读取到的xml字符串为空", "LicenseConfigHelper_2", "bos-license-business"), licCtrlFileName));
        }

        // 解析ISV许可控制清单获取签名数据
        try (StringReader reader = new StringReader(xmlString)) {
            InputSource source = new InputSource(reader);
            SAXReader sax = SAXReader.createDefault();
            Document doc = sax.read(source);
            Element root = doc.getRootElement();
            // A missing Sign element throws inside this try and is reported as a parse error for
            // the control file.
            Element element = root.element("Sign");
            signData = element.attributeValue("SignData");

        } catch (Exception e) {
            logger.error("解析" + licCtrlFileName + "ISV控制清单异常", e);
            throw new KDException(BosErrorCode.configParseException,
                    String.format(ResManager.loadKDString("解析%1$sISV控制清单异常", "LicenseConfigHelper_3", "bos-license-business"), licCtrlFileName));
        }

        if (StringUtils.isEmpty(signData)) {
            logger.error(licCtrlFileName + "签名数据为空");
            throw new KDException(BosErrorCode.configParseException,
                    String.format(ResManager.loadKDString("%1$s签名数据为空", "LicenseConfigHelper_5", "bos-license-business"), licCtrlFileName));
        }

        return signData;
    }


    /**
     * 控件配置清单解密
     */
    public static String EncryStringToString(String encry) {
        // The text is first passed through OneTimePadUtil.processXml2Object, then through
        // ca.decrypt; both string conversions use the platform default charset.
        String s = (String) OneTimePadUtil.processXml2Object(encry);
        byte[] datas = ca.decrypt(s.getBytes());
        String encryString = new String(datas);
        // Clears the decrypted bytes after the String copy is made.
        Arrays.fill(datas, (byte) 0);
        return encryString;
    }

    public static byte[] EncryStringToByte(String encry) {
        try {
            // Decrypts first, then unzips; any failure becomes an unchecked RuntimeException,
            // which getLicenseConfigImpl catches per file.
            return EncryptUtil.unzipString(EncryptUtil.decryptString(encry));
        } catch (Exception e) {
            logger.error("许可控制清单解密失败", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * 控件配置清单加密
     */
    public static String StringToEncryString(String text) {
        // Applies the steps of EncryStringToString in reverse order: ca.encrypt on the
        // default-charset bytes, then OneTimePadUtil.processObject2Xml.
        return OneTimePadUtil.processObject2Xml(new String(ca.encrypt(text.getBytes())));
    }

    /**
     * encrypt and decrypt make the same call: OneTimePadUtil.xor with the bytes of RSA.pkey().
     */
    private static class RSACryptoAlgorithm implements CryptoAlgorithm {

        @Override
        public byte[] encrypt(byte[] bytes) {
            return OneTimePadUtil.xor(bytes, RSA.pkey().getBytes());
        }

        @Override
        public byte[] decrypt(byte[] bytes) {
            return OneTimePadUtil.xor(bytes, RSA.pkey().getBytes());
        }

    }
}
