/*
 * Holds the app's update preferences and storage paths. The constructor compares the installed
 * version code with the one saved in the "updater" preferences to set the install state, then
 * saves the current code. So only the first Updater built after an install or upgrade sees
 * FirstInstall or UpdateInstall, and later ones see NormalStart. Paths are rooted at files/app,
 * with upgrade files under files/app/upgrade.
 */
package cn.lanrania.lhspwwwynsc168cn.upgrade;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.util.Log;

import java.io.File;

/**
 * 更新工具类
 */
public class Updater {
    private static final String TAG = "Updater";
    private static final String PREFS_NAME = "updater"; // 配置文件名
    private static final String KEY_VERSION_CODE = "versionCode"; // 上次启动的版本号

    // 安装状态
    public enum InstallState {
        FirstInstall, // 首次安装
        UpdateInstall, // 覆盖安装
        NormalStart // 正常启动
    }

    private Context context = null;
    private SharedPreferences sharedPreferences = null;
    private InstallState installState = InstallState.NormalStart;

    public Updater(Context context) {
        this.context = context;
        sharedPreferences = context.getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);

        // 当前版本号与保存的版本号比较，判断安装状态
        int versionCode = 0;
        try {
            versionCode = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // If the package lookup fails, the code stays 0 and is saved as 0.
            Log.e(TAG, "versionCode", e);
        }
        if (!sharedPreferences.contains(KEY_VERSION_CODE)) {
            installState = InstallState.FirstInstall;
        } else if (sharedPreferences.getInt(KEY_VERSION_CODE, 0) != versionCode) {
            installState = InstallState.UpdateInstall;
        }
        // 保存当前版本号
        SharedPreferences.Editor editor = getEditor();
        editor.putInt(KEY_VERSION_CODE, versionCode);
        // commit writes synchronously, so an Updater built right afterwards already sees the new
        // code.
        editor.commit();
    }

    public Context getContext() {
        return context;
    }

    public SharedPreferences getSharedPreferences() {
        return sharedPreferences;
    }

    public SharedPreferences.Editor getEditor() {
        return sharedPreferences.edit();
    }

    public InstallState getInstallState() {
        return installState;
    }

    // 根目录
    public File getBaseDir() {
        return new File(context.getFilesDir(), "app");
    }

    // 升级目录
    public File getUpgradeDir() {
        return new File(getBaseDir(), "upgrade");
    }

    // 本地配置文件update.info是否存在
    public boolean isExists() {
        return new File(getUpgradeDir(), "update.info").exists();
    }

    // 删除文件或目录及其中所有内容
    public void delete(File file) {
        // Children are removed first because a directory deletes only when it is empty; listFiles
        // returns null for a plain or missing file, which ends the recursion.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }
}
