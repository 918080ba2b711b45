/*
 * Launch screen that loads the update configuration and then checks for a newer app version.
 * onCreate builds an Updater, which records the install state and saves the current version code,
 * and hands it to UpdateInfo. UpdateInfo's init must succeed before ApkUpdate starts. ApkUpdate
 * queries the server off the main thread and later calls onConfirm or onCancel when the user
 * answers its prompt.
 */
package cn.lanrania.lhspwwwynsc168cn;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import cn.lanrania.lhspwwwynsc168cn.upgrade.ApkUpdate;
import cn.lanrania.lhspwwwynsc168cn.upgrade.Update;
import cn.lanrania.lhspwwwynsc168cn.upgrade.UpdateInfo;
import cn.lanrania.lhspwwwynsc168cn.upgrade.Updater;

/**
 * 启动页：加载升级配置并检查升级
 */
public class MainActivity extends Activity implements Update.Callback {
    private static final String TAG = "MainActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Updater updater = new Updater(this);
        UpdateInfo updateInfo = new UpdateInfo(updater);
        try {
            updateInfo.init();
        } catch (Exception e) {
            // 配置加载失败，不检查升级
            Log.e(TAG, "init", e);
            return;
        }
        new ApkUpdate(updater, updateInfo, this).Upgrade();
    }

    // 确认升级
    @Override
    public void onConfirm() {
        Toast.makeText(this, R.string.main_update_confirm, Toast.LENGTH_SHORT)
                .show();
    }

    // 取消升级
    @Override
    public void onCancel() {
        Toast.makeText(this, R.string.main_update_cancel, Toast.LENGTH_SHORT)
                .show();
    }
}
