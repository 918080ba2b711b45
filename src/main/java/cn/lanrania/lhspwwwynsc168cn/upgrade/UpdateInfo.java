/*
 * Holds the updater's config, registration data and two version records, one for the app package
 * and one for the www package. It loads them once in init and writes them back in save. init first
 * clears directories according to the install state. It then fills the records from the bundled
 * assets file cfg.info when updater.isExists() is false, and otherwise from update.info in the
 * upgrade directory, which save writes in the same layout. Setting a non-empty temporary version
 * on a record also stores it in shared preferences, and apkIsHasUpdate and wwwIsHasUpdate compare
 * each record's current and temporary versions through Ver.
 */
package cn.lanrania.lhspwwwynsc168cn.upgrade;

import android.content.SharedPreferences;
import android.util.Log;

import cn.lanrania.lhspwwwynsc168cn.common.FilesUtils;

import java.io.File;

import org.json.JSONObject;

/**
 * 升级信息
 */
public class UpdateInfo {
    private static final String TAG = "UpdateInfo";
    /**
     * Source of the context, shared preferences, editor, directories, install state and delete
     * helper that every method here relies on.
     */
    private Updater updater = null;
    /**
     * These four records stay null until init or the matching setter runs; save, apkIsHasUpdate
     * and wwwIsHasUpdate dereference them without checks.
     */
    private CfgInfo cfgInfo = null; // 配置信息
    private RegInfo regInfo = null; // 注册信息
    private VersionInfo apkInfo = null; // Apk信息
    private VersionInfo wwwInfo = null; // Www信息
    /**
     * Set only after init finishes without an exception, so a successful init does its work once
     * per object.
     */
    private boolean isInit = false; // 是否已经初始化
    /**
     * init's assets branch writes false here, but isHas3w() reads the isHasWWW preference, not
     * this field.
     */
    private boolean isHas3w = false; // 判断是否存在Assets目录的3w资源


    /// <summary>
    /// 配置文件信息
    /// </summary>
    public class CfgInfo { // 升级配置文件
        /**
         * Fields start as empty strings, so the getters return "" rather than null until a setter
         * stores something else.
         */
        private String apkVersion = ""; // Apk版本
        private String wwwVersion = ""; // Www版本
        private String regUrl = ""; // 注册地址
        private String upgradeUrl = ""; // 升级地址
        private String splashPictureUpdateUrl = ""; // 闪屏图片更新地址

        public String getApkVersion() {
            return apkVersion;
        }

        public String getRegUrl() {
            return regUrl;
        }

        public String getSplashPictureUpdateUrl() {
            return splashPictureUpdateUrl;
        }

        public String getUpgradeUrl() {
            return upgradeUrl;
        }

        public String getWwwVersion() {
            return wwwVersion;
        }

        // 类型
        public String getType() {
            // A fixed value, not read from any file.
            return "android";
        }

        public void setApkVersion(String apkVersion) {
            this.apkVersion = apkVersion;
        }

        public void setRegUrl(String regUrl) {
            this.regUrl = regUrl;
        }

        public void setSplashPictureUpdateUrl(String splashPictureUpdateUrl) {
            this.splashPictureUpdateUrl = splashPictureUpdateUrl;
        }

        public void setUpgradeUrl(String upgradeUrl) {
            this.upgradeUrl = upgradeUrl;
        }

        public void setWwwVersion(String wwwVersion) {
            this.wwwVersion = wwwVersion;
        }
    }

    /// <summary>
    /// 应用注册信息
    /// </summary>
    public class RegInfo { // 注册
        /**
         * Keeps these defaults on the assets path; only the update.info path reads token and
         * count.
         */
        private String token = ""; // token
        private int count = 0;

        public int getCount() {
            return count;
        }

        public String getToken() {
            return token;
        }

        public void setCount(int count) {
            this.count = count;
        }

        public void setToken(String token) {
            this.token = token;
        }
    }

    /// <summary>
    /// 版本信息
    /// </summary>
    public abstract class VersionInfo {
        /**
         * Subclasses use it to reach the shared preferences editor when storing a temporary
         * version.
         */
        protected Updater updater = null;

        public VersionInfo(Updater updater) {
            this.updater = updater;
        }

        /**
         * Expected in the form "v1.2.3" so that Ver.fromString can parse it; any other form makes
         * the update checks return false.
         */
        private String version = ""; // 版本(v0.0.0)


        private String title = ""; // 标题
        private String description = ""; // 描述
        /**
         * init reads this from JSON as a string and parses it with Boolean.parseBoolean, so only
         * "true", in any case, gives true.
         */
        private boolean forceUpgrade = false; // 是否强制升级
        private String size = ""; // 大小
        private String urlAddr = ""; // 地址

        /**
         * The version to compare against; it starts empty and init never sets it, so both update
         * checks return false until setTmpVer stores a parseable value.
         */
        private String tmpVer = ""; // 临时版本号

        // 获取描述
        public String getDescription() {
            return description;
        }

        // 大小
        public String getSize() {
            return size;
        }

        // 标题
        public String getTitle() {
            return title;
        }

        // 临时版本号
        public String getTmpVer() {
            return tmpVer;
        }

        // 获取地址
        public String getUrlAddr() {
            return urlAddr;
        }

        // 获取版本
        public String getVersion() {
            return version;
        }

        // 是否强制升级
        public boolean isForceUpgrade() {
            return forceUpgrade;
        }

        // 设置描述
        public void setDescription(String description) {
            this.description = description;
        }

        // 设置是否强制升级
        public void setForceUpgrade(boolean forceUpgrade) {
            this.forceUpgrade = forceUpgrade;
        }

        // 设置大小
        public void setSize(String size) {
            this.size = size;
        }

        // 设置标题
        public void setTitle(String title) {
            this.title = title;
        }

        // 设置临时版本号
        public void setTmpVer(String tmpVer) {
            this.tmpVer = tmpVer;
        }

        // 设置地址
        public void setUrlAddr(String urlAddr) {
            this.urlAddr = urlAddr;
        }

        // 设置版本
        public void setVersion(String version) {
            this.version = version;
        }
    }

    /// <summary>
    /// APK版本信息
    /// </summary>
    public class ApkVersionInfo extends VersionInfo {
        public ApkVersionInfo(Updater updater) {
            super(updater);
        }

        @Override
        public void setTmpVer(String tmpVer) {
            if (tmpVer == null || tmpVer.equals("")) {
                super.setTmpVer("");
                return;
            }

            // 保存新版本到本地
            SharedPreferences.Editor editor = updater.getEditor();
            editor.putString("appVer", tmpVer);
            editor.commit();

            super.setTmpVer(tmpVer);
        }
    }

    /// <summary>
    /// WWW版本信息
    /// </summary>
    public class WwwVersionInfo extends VersionInfo {
        public WwwVersionInfo(Updater updater) {
            super(updater);
        }

        @Override
        public void setTmpVer(String tmpVer) {
            if (tmpVer == null || tmpVer.equals("")) {
                super.setTmpVer("");
                return;
            }

            // 保存新版本到本地
            SharedPreferences.Editor editor = updater.getEditor();
            editor.putString("wwwVer", tmpVer);
            editor.commit();

            super.setTmpVer(tmpVer);
        }
    }

    /**
     * Typed as VersionInfo; the object that init builds is an ApkVersionInfo.
     */
    public VersionInfo getApkInfo() {
        return apkInfo;
    }

    public CfgInfo getCfgInfo() {
        return cfgInfo;
    }

    public RegInfo getRegInfo() {
        return regInfo;
    }

    public VersionInfo getWwwInfo() {
        return wwwInfo;
    }

    /**
     * Does no I/O; init must run before the getters return non-null records.
     */
    public UpdateInfo(Updater updater) {
        this.updater = updater;
    }

    /**
     * 初始化配置信息
     *
     * @throws Exception
     */
    public void init() throws Exception {
        // The catch only rethrows, so file and JSON errors reach the caller unchanged.
        try {
            SharedPreferences sharedPreferences = updater
                    .getSharedPreferences();

            // 如果没有初始化，就初始化配置信息
            if (!isInit) {
                // 首先判断是否是首次安装
                if (updater.getInstallState() == Updater.InstallState.FirstInstall) {
                    // 删除根目录
                    File baseDir = updater.getBaseDir();
                    // On a first install the whole base directory is removed before anything is
                    // read.
                    updater.delete(baseDir);
                } else if (updater.getInstallState() == Updater.InstallState.UpdateInstall) {
                    // 删除升级目录
                    File upgradeDir = updater.getUpgradeDir();
                    // On an update install only the upgrade directory is removed.
                    updater.delete(upgradeDir);
                }

                // Fresh records replace any that were installed earlier through the setters.
                regInfo = new RegInfo();
                apkInfo = new ApkVersionInfo(updater);
                wwwInfo = new WwwVersionInfo(updater);
                cfgInfo = new CfgInfo();
                // 如果本地不存在配置文件，则读取Assets目录下的配置
                if (!updater.isExists()) {
                    Log.e(TAG, "init");
                    // 读取Assets目录下的资源
                    String infoStr = FilesUtils.readAssetsFile(
                            updater.getContext(), "cfg.info");
                    // A missing AppSrcVersion, App3wVersion, AppRegAddress or AppUpgradeAddress
                    // makes getString throw JSONException; only the splash address is optional.
                    JSONObject info = new JSONObject(infoStr);

                    // 应用源码版本
                    String srcVer = info.getString("AppSrcVersion");
                    // The same source version goes to both the app record and the config.
                    apkInfo.setVersion(srcVer);
                    cfgInfo.setApkVersion(srcVer);

                    //首次安装
                    if (updater.getInstallState() == Updater.InstallState.FirstInstall) {
                        // Only a first install resets the isHasWWW preference to false; other
                        // install states keep the stored flag.
                        setHas3w(false);
                    }

                    // 应用3w版本
                    String wwwVer = "";
                    if (updater.getInstallState() == Updater.InstallState.UpdateInstall) {
                        // After an update install, a www version stored earlier by
                        // WwwVersionInfo.setTmpVer takes precedence over the bundled App3wVersion;
                        // "v0.0.0" is used if none was stored.
                        wwwVer = sharedPreferences.getString("wwwVer", "v0.0.0");
                    } else {
                        wwwVer = info.getString("App3wVersion");
                    }
                    wwwInfo.setVersion(wwwVer);
                    cfgInfo.setWwwVersion(wwwVer);

                    // 应用注册地址
                    String regUrl = info.getString("AppRegAddress");
                    cfgInfo.setRegUrl(regUrl);

                    // 应用升级地址
                    String upgradeUrl = info.getString("AppUpgradeAddress");
                    cfgInfo.setUpgradeUrl(upgradeUrl);

                    // 应用闪屏图片更新地址
                    String splashPictureUpdateUrl = "";
                    if (info.has("AppSplashPictureUpdateAddress")) {
                        splashPictureUpdateUrl = info.getString("AppSplashPictureUpdateAddress");
                    }
                    cfgInfo.setSplashPictureUpdateUrl(splashPictureUpdateUrl);

                    // Resets only the field; the isHasWWW preference is not touched here.
                    isHas3w = false;
                } else {
                    Log.e(TAG, "uninit");

                    // 读取本地配置文件
                    String content = FilesUtils.readFile(
                            updater.getUpgradeDir(), "update.info");
                    // update.info must hold the cfgInfo, regInfo, apkInfo and wwwInfo objects with
                    // every key that save writes; only splashPictureUpdateUrl may be absent.
                    JSONObject contentObj = new JSONObject(content);
                    JSONObject cfgObj = contentObj.getJSONObject("cfgInfo");

                    String apkVer = cfgObj.getString("apkVersion");
                    cfgInfo.setApkVersion(apkVer);
                    String wwwVer = cfgObj.getString("wwwVersion");
                    cfgInfo.setWwwVersion(wwwVer);
                    String regUrl = cfgObj.getString("regUrl");
                    cfgInfo.setRegUrl(regUrl);
                    String upgradeUrl = cfgObj.getString("upgradeUrl");
                    cfgInfo.setUpgradeUrl(upgradeUrl);
                    String splashPictureUpdateUrl = "";
                    if (cfgObj.has("splashPictureUpdateUrl")) {
                        splashPictureUpdateUrl = cfgObj.getString("splashPictureUpdateUrl");
                    }
                    cfgInfo.setSplashPictureUpdateUrl(splashPictureUpdateUrl);

                    // 读取注册信息
                    JSONObject regObj = contentObj.getJSONObject("regInfo");
                    String rToken = regObj.getString("token");
                    regInfo.setToken(rToken);
                    int count = regObj.getInt("count");
                    regInfo.setCount(count);

                    // 读取apk信息
                    JSONObject apkObj = contentObj.getJSONObject("apkInfo");
                    String aDescription = apkObj.getString("description");
                    apkInfo.setDescription(aDescription);

                    String aForceUpgrade = apkObj.getString("forceUpgrade");
                    // save stores a JSON boolean, and getString returns it as its text, so a saved
                    // true reads back as true.
                    apkInfo.setForceUpgrade(Boolean.parseBoolean(aForceUpgrade));

                    String aSize = apkObj.getString("size");
                    apkInfo.setSize(aSize);

                    String aTitle = apkObj.getString("title");
                    apkInfo.setTitle(aTitle);

                    String aUrlAddr = apkObj.getString("urlAddr");
                    apkInfo.setUrlAddr(aUrlAddr);

                    String aVer = apkObj.getString("version");
                    apkInfo.setVersion(aVer);

                    JSONObject www3Obj = contentObj.getJSONObject("wwwInfo");
                    String wDescription = www3Obj.getString("description");
                    wwwInfo.setDescription(wDescription);

                    String wForceUpgrade = www3Obj.getString("forceUpgrade");
                    wwwInfo.setForceUpgrade(Boolean.parseBoolean(wForceUpgrade));

                    String wSize = www3Obj.getString("size");
                    wwwInfo.setSize(wSize);

                    String wTitle = www3Obj.getString("title");
                    wwwInfo.setTitle(wTitle);

                    String wUrlAddr = www3Obj.getString("urlAddr");
                    wwwInfo.setUrlAddr(wUrlAddr);

                    String wVer = www3Obj.getString("version");
                    wwwInfo.setVersion(wVer);
                }
                // Reached only if every step above succeeded; a failed init repeats the deletion
                // and parsing on the next call.
                isInit = true;

                // Logs the loaded versions, for example "wwwVer:v1.0.0 apkVer:v2.1.0".
                Log.e(TAG, String.format("wwwVer:%s apkVer:%s", this
                        .getWwwInfo().getVersion(), apkInfo.getVersion()));
            }
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * 判断是否存在Assets目录的3w资源
     */
    public boolean isHas3w() {
        // Returns the stored isHasWWW preference, false if it was never written.
        SharedPreferences sp = updater.getSharedPreferences();
        return sp.getBoolean("isHasWWW", false);
    }

    public boolean isInit() {
        return isInit;
    }

    /**
     * 保存配置信息
     *
     * @throws Exception
     */
    public void save() throws Exception {
        try {
            // Builds the nested layout that init's local-file branch reads back; tmpVer is not
            // written, so it starts empty again after the next init.
            JSONObject obj = new JSONObject();

            // 保存base
            JSONObject objBase = new JSONObject();
            objBase.put("apkVersion", getCfgInfo().getApkVersion());
            objBase.put("wwwVersion", getCfgInfo().getWwwVersion());
            objBase.put("regUrl", getCfgInfo().getRegUrl());
            objBase.put("upgradeUrl", getCfgInfo().getUpgradeUrl());
            objBase.put("splashPictureUpdateUrl", getCfgInfo().getSplashPictureUpdateUrl());
            obj.put("cfgInfo", objBase);

            // 保存注册信息
            JSONObject regBase = new JSONObject();
            regBase.put("token", getRegInfo().getToken());
            regBase.put("count", getRegInfo().getCount());
            obj.put("regInfo", regBase);

            // 保存apk信息
            JSONObject apkBase = new JSONObject();
            apkBase.put("description", getApkInfo().getDescription());
            // Stored as a JSON boolean, not as a string.
            apkBase.put("forceUpgrade", getApkInfo().isForceUpgrade());
            apkBase.put("size", getApkInfo().getSize());
            apkBase.put("title", getApkInfo().getTitle());
            apkBase.put("urlAddr", getApkInfo().getUrlAddr());
            apkBase.put("version", getApkInfo().getVersion());
            obj.put("apkInfo", apkBase);

            // 保存www信息
            JSONObject www3Base = new JSONObject();
            www3Base.put("description", getWwwInfo().getDescription());
            www3Base.put("forceUpgrade", getWwwInfo().isForceUpgrade());
            www3Base.put("size", getWwwInfo().getSize());
            www3Base.put("title", getWwwInfo().getTitle());
            www3Base.put("urlAddr", getWwwInfo().getUrlAddr());
            www3Base.put("version", getWwwInfo().getVersion());
            obj.put("wwwInfo", www3Base);

            // 写入到update.info
            String content = obj.toString();
            // Overwrites update.info in the upgrade directory, which init deletes on an update
            // install.
            FilesUtils.writeFile(updater.getUpgradeDir(), "update.info",
                    content);
        } catch (Exception e) {
            throw e;
        }
    }

    public void setApkInfo(VersionInfo apkInfo) {
        this.apkInfo = apkInfo;
    }

    public void setCfgInfo(CfgInfo cfgInfo) {
        this.cfgInfo = cfgInfo;
    }

    /**
     * 设置是否存在Assets目录的3w资源
     *
     * @param has3w
     */
    public void setHas3w(boolean has3w) {
        // commit writes the preference synchronously before returning.
        SharedPreferences.Editor editor = updater.getEditor();
        editor.putBoolean("isHasWWW", has3w);
        editor.commit();
    }

    public void setRegInfo(RegInfo regInfo) {
        this.regInfo = regInfo;
    }

    public void setWwwInfo(VersionInfo wwwInfo) {
        this.wwwInfo = wwwInfo;
    }

    /**
     * APP是否有更新
     *
     * @return
     */
    public boolean apkIsHasUpdate() {
        // Reads the private fields directly, which the enclosing class may do. It returns true
        // only when both strings parse and the current version is lower: version "v1.2.3" with
        // tmpVer "v1.3.0" makes compareTo return 1, so the result is true. Equal versions or an
        // empty tmpVer give false.
        Ver currentVer = Ver.fromString(apkInfo.version);
        Ver tmpVer = Ver.fromString(apkInfo.tmpVer);

        if (currentVer != null && tmpVer != null) {
            if (currentVer.compareTo(tmpVer) == 1) {
                return true;
            }
        }
        return false;
    }

    /**
     * www包是否有更新
     *
     * @return
     */
    public boolean wwwIsHasUpdate() {
        // Same rule as apkIsHasUpdate, applied to the www package.
        Ver currentVer = Ver.fromString(wwwInfo.version);
        Ver tmpVer = Ver.fromString(wwwInfo.tmpVer);
        // Equal versions make compareTo return -1, so no update is reported.
        if (currentVer != null && tmpVer != null) {
            if (currentVer.compareTo(tmpVer) == 1) {
                return true;
            }
        }
        return false;
    }

    /**
     * A three-part version parsed from text like "v1.2.3"; the -1 defaults remain only in
     * instances not built by fromString.
     */
    public static class Ver implements Comparable<Ver> {
        private int majorNumber = -1; // 主版本号
        private int minorNumber = -1; // 次版本号
        private int buildingNumber = -1; // 编译号

        public static Ver fromString(String verStr) {
            if (verStr == null || verStr.length() <= 0) {
                return null;
            }
            String verStrTmp = verStr.toLowerCase();
            if (!verStrTmp.contains("v") || !verStrTmp.contains("."))
                return null;

            // Replaces every 'v', not only the leading one; the trims below remove the spaces this
            // leaves.
            verStrTmp = verStrTmp.replace('v', ' ');
            String arr[] = verStrTmp.split("\\.");
            if (arr == null || arr.length < 3 || !isNumeric(arr[0])
                    || !isNumeric(arr[1]) || !isNumeric(arr[2])) {
                return null;
            }

            Ver ver = new Ver();
            // A digit run too large for int makes Integer.parseInt throw NumberFormatException,
            // because isNumeric checks only the characters.
            ver.majorNumber = Integer.parseInt(arr[0].trim());
            ver.minorNumber = Integer.parseInt(arr[1].trim());
            ver.buildingNumber = Integer.parseInt(arr[2].trim());

            return ver;
        }

        /**
         * Trims, then requires every remaining character to be a digit.
         */
        private static boolean isNumeric(String str) {
            if (str == null || str.length() <= 0)
                return false;

            str = str.trim();
            for (int i = 0; i < str.length(); i++) {
                if (!Character.isDigit(str.charAt(i))) {
                    return false;
                }
            }
            return true;
        }

        // 比较版本号：当前版本低于that时返回1，否则返回-1
        @Override
        public int compareTo(Ver that) {
            // Starting at -1 means a null argument, equal versions or a higher current version all
            // return -1, and 0 is never returned. Comparing 1.2.3 with 1.3.0, the majors match and
            // 2 < 3, so the result is 1; comparing 1.2.5 with 1.2.3 gives -1.
            int result = -1;
            do {
                if (that == null)
                    break;
                if (majorNumber != that.getMajorNumber()) {
                    result = majorNumber < that.getMajorNumber() ? 1 : -1;
                } else if (minorNumber != that.getMinorNumber()) {
                    result = minorNumber < that.getMinorNumber() ? 1 : -1;
                } else if (buildingNumber < that.getBuildingNumber()) {
                    result = 1;
                }
            } while (false);
            return result;
        }

        // 返回编译号
        public int getBuildingNumber() {
            return buildingNumber;
        }

        // 返回主版本号
        public int getMajorNumber() {
            return majorNumber;
        }

        // 返回次版本号
        public int getMinorNumber() {
            return minorNumber;
        }

        // 输出版本号
        @Override
        public String toString() {
            // 2.10.4 prints as "v2.10.4", the same form that fromString parses.
            return String.format("v%s.%s.%s", majorNumber, minorNumber,
                    buildingNumber);
        }
    }
}
