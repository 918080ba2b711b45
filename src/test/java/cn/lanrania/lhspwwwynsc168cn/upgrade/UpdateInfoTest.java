/*
 * Checks UpdateInfo's persistence and version rules under Robolectric. Each test builds Updater
 * objects on the app context, and their install state decides what init clears. A first install
 * removes files/app, while an update install removes only its upgrade directory. started() is the
 * constructor followed by init, the order each test relies on before reading fields.
 */
package cn.lanrania.lhspwwwynsc168cn.upgrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import cn.lanrania.lhspwwwynsc168cn.common.FilesUtils;

import java.io.File;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UpdateInfoTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private UpdateInfo started(Updater updater) throws Exception {
        UpdateInfo updateInfo = new UpdateInfo(updater);
        updateInfo.init();
        return updateInfo;
    }

    @Test
    public void firstInstallRemovesBaseDirAndReadsCfgInfo() throws Exception {
        Updater updater = new Updater(context);
        // A fresh Robolectric app has no saved version code, so this counts as the first install.
        assertEquals(Updater.InstallState.FirstInstall, updater.getInstallState());
        FilesUtils.writeFile(updater.getBaseDir(), "old", "x");
        // A stale file and the isHasWWW flag are set beforehand so the test can show that
        // first-install init discards both.
        updater.getEditor().putBoolean("isHasWWW", true).commit();

        UpdateInfo info = started(updater);
        assertTrue(info.isInit());
        assertFalse(updater.getBaseDir().exists());
        assertFalse(info.isHas3w());
        assertEquals("v1.0.0", info.getApkInfo().getVersion());
        assertEquals("v1.0.0", info.getCfgInfo().getApkVersion());
        assertEquals("v1.0.0", info.getWwwInfo().getVersion());
        assertEquals("http://127.0.0.1:8090/reg", info.getCfgInfo().getRegUrl());
        assertEquals("http://127.0.0.1:8090/upgrade.info", info.getCfgInfo().getUpgradeUrl());
        assertEquals("http://127.0.0.1:8090/splash", info.getCfgInfo().getSplashPictureUpdateUrl());
    }

    @Test
    public void missingRequiredKeyThrowsAndStaysUninitialised() throws Exception {
        // The first Updater saves the current code, so the second one sees a normal start and
        // reads update.info.
        new Updater(context);
        Updater updater = new Updater(context);
        assertEquals(Updater.InstallState.NormalStart, updater.getInstallState());
        FilesUtils.writeFile(updater.getUpgradeDir(), "update.info",
                "{\"cfgInfo\":{\"apkVersion\":\"v1.0.0\",\"wwwVersion\":\"v1.0.0\",\"regUrl\":\"r\"}}");

        UpdateInfo info = new UpdateInfo(updater);
        assertThrows(JSONException.class, info::init);
        assertFalse(info.isInit());
    }

    @Test
    public void updateInstallRemovesOnlyUpgradeDirAndTakesStoredWwwVersion() throws Exception {
        Updater first = new Updater(context);
        UpdateInfo firstInfo = started(first);
        firstInfo.save();
        FilesUtils.writeFile(first.getBaseDir(), "keep", "x");

        // Writing 99 as the saved code makes the next Updater differ from the app's code and
        // report an update install.
        first.getEditor().putInt("versionCode", 99).commit();
        Updater updater = new Updater(context);
        assertEquals(Updater.InstallState.UpdateInstall, updater.getInstallState());
        UpdateInfo info = started(updater);
        // Only the upgrade directory goes; the keep file in the base directory survives.
        assertFalse(updater.getUpgradeDir().exists());
        assertTrue(new File(updater.getBaseDir(), "keep").exists());
        // With no www version stored yet, an update install reports v0.0.0.
        assertEquals("v0.0.0", info.getWwwInfo().getVersion());

        // 保存的新www版本在下次覆盖安装时生效
        info.getWwwInfo().setTmpVer("v2.0.0");
        updater.getEditor().putInt("versionCode", 99).commit();
        assertEquals("v2.0.0", started(new Updater(context)).getWwwInfo().getVersion());
    }

    @Test
    public void saveThenOrdinaryStartReadsUpdateInfoBack() throws Exception {
        UpdateInfo info = started(new Updater(context));
        // Every info group is changed before save, so the reload below shows each value
        // round-trips through update.info.
        info.getRegInfo().setToken("tk");
        info.getRegInfo().setCount(3);
        info.getApkInfo().setTitle("新版");
        info.getApkInfo().setUrlAddr("http://127.0.0.1/app.apk");
        info.getApkInfo().setVersion("v1.1.0");
        info.getApkInfo().setForceUpgrade(true);
        info.getWwwInfo().setSize("2M");
        info.getWwwInfo().setForceUpgrade(true);
        info.getCfgInfo().setUpgradeUrl("http://127.0.0.1/u");
        info.save();

        Updater updater = new Updater(context);
        // isExists confirms that save wrote update.info, which a normal start then loads.
        assertTrue(updater.isExists());
        UpdateInfo loaded = started(updater);
        assertEquals("tk", loaded.getRegInfo().getToken());
        assertEquals(3, loaded.getRegInfo().getCount());
        assertEquals("新版", loaded.getApkInfo().getTitle());
        assertEquals("http://127.0.0.1/app.apk", loaded.getApkInfo().getUrlAddr());
        assertEquals("v1.1.0", loaded.getApkInfo().getVersion());
        assertTrue(loaded.getApkInfo().isForceUpgrade());
        assertEquals("2M", loaded.getWwwInfo().getSize());
        assertTrue(loaded.getWwwInfo().isForceUpgrade());
        assertEquals("http://127.0.0.1/u", loaded.getCfgInfo().getUpgradeUrl());
        assertEquals("v1.0.0", loaded.getCfgInfo().getWwwVersion());
    }

    @Test
    public void setTmpVerStoresAppVerAndEmptyOnlyClearsMemory() throws Exception {
        Updater updater = new Updater(context);
        UpdateInfo info = started(updater);
        info.getApkInfo().setTmpVer("v1.1.0");
        // A non-empty setTmpVer also writes appVer to the preferences, and v1.1.0 against v1.0.0
        // counts as an update.
        assertEquals("v1.1.0", updater.getSharedPreferences().getString("appVer", null));
        assertTrue(info.apkIsHasUpdate());

        // An empty value only clears the in-memory field: appVer keeps v1.1.0 and no update is
        // reported.
        info.getApkInfo().setTmpVer("");
        assertEquals("", info.getApkInfo().getTmpVer());
        assertEquals("v1.1.0", updater.getSharedPreferences().getString("appVer", null));
        assertFalse(info.apkIsHasUpdate());
    }

    @Test
    public void hasUpdateOnlyForStrictlyNewerParsableVersion() throws Exception {
        UpdateInfo info = started(new Updater(context));
        // Only strictly newer versions in lowercase v-prefixed three-part form count: V1.0.0 and
        // 1.1.0 are rejected, and v0.9.9 is older.
        info.getWwwInfo().setTmpVer("v1.0.1");
        assertTrue(info.wwwIsHasUpdate());
        info.getWwwInfo().setTmpVer("V1.0.0");
        assertFalse(info.wwwIsHasUpdate());
        info.getWwwInfo().setTmpVer("1.1.0");
        assertFalse(info.wwwIsHasUpdate());
        info.getApkInfo().setTmpVer("v0.9.9");
        assertFalse(info.apkIsHasUpdate());
    }

    @Test
    public void verParsesAndComparesMajorMinorBuild() {
        // fromString gives null for two parts, a negative part or an empty string, but a part
        // beyond int range throws NumberFormatException.
        assertNull(UpdateInfo.Ver.fromString("v1.2"));
        assertNull(UpdateInfo.Ver.fromString("v1.-2.3"));
        assertNull(UpdateInfo.Ver.fromString(""));
        assertThrows(NumberFormatException.class,
                () -> UpdateInfo.Ver.fromString("v9999999999.0.0"));

        UpdateInfo.Ver ver = UpdateInfo.Ver.fromString("v1.2.3");
        // compareTo returns 1 when the argument is higher and -1 otherwise, including when it is
        // equal or null; parts compare as numbers, so v1.2.10 is above v1.2.3 although "10" sorts
        // before "3" as text.
        assertEquals(1, ver.compareTo(UpdateInfo.Ver.fromString("v1.2.10")));
        assertEquals(1, ver.compareTo(UpdateInfo.Ver.fromString("v1.10.0")));
        assertEquals(-1, ver.compareTo(UpdateInfo.Ver.fromString("v0.9.9")));
        assertEquals(-1, ver.compareTo(UpdateInfo.Ver.fromString("v1.2.3")));
        assertEquals(-1, ver.compareTo(null));
    }

    @Test
    public void has3wFlagIsKept() throws Exception {
        Updater updater = new Updater(context);
        // setHas3w persists the flag, so a new UpdateInfo reads true without calling init.
        started(updater).setHas3w(true);
        assertTrue(new UpdateInfo(updater).isHas3w());
    }
}
