/*
 * Checks a server for a newer apk and installs it. Upgrade fetches version JSON from the
 * configured upgrade URL on a worker thread, copies it into the apk VersionInfo and saves
 * UpdateInfo. It then posts to handler so the prompt appears only when apkIsHasUpdate is true.
 * download runs once the prompt is confirmed: it streams urlAddr into the upgrade directory while
 * posting progress to a dialog, then opens the system installer. All dialog work goes through
 * handler.
 */
package cn.lanrania.lhspwwwynsc168cn.upgrade;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import cn.lanrania.lhspwwwynsc168cn.common.FilesUtils;
import cn.lanrania.lhspwwwynsc168cn.view.MyCustomProgressDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * Apk升级：查询升级服务器，提示升级，下载并交给系统安装器
 */
public class ApkUpdate extends Update {
    private static final String TAG = "ApkUpdate";

    private UpdateInfo updateInfo = null; // 升级信息

    public ApkUpdate(Updater updater, UpdateInfo updateInfo, Callback callback) {
        super(updater, callback);
        this.updateInfo = updateInfo;
    }

    @Override
    public void Upgrade() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Any failure here, such as a non-200 status, malformed JSON or a missing key
                // (getString and getBoolean throw on absent keys), is logged and ends the thread
                // before anything is posted, so no prompt appears.
                try {
                    // 查询升级服务器，保存返回的版本信息
                    HttpURLConnection conn = open(updateInfo.getCfgInfo()
                            .getUpgradeUrl());
                    JSONObject obj = new JSONObject(FilesUtils.read(conn
                            .getInputStream()));
                    UpdateInfo.VersionInfo apkInfo = updateInfo.getApkInfo();
                    // setTmpVer keeps the offered version apart from the installed one; for
                    // example, v1.1.0 offered against a bundled v1.0.0 makes apkIsHasUpdate true,
                    // while v1.0.0 does not.
                    apkInfo.setTmpVer(obj.getString("version"));
                    apkInfo.setTitle(obj.getString("title"));
                    apkInfo.setDescription(obj.getString("description"));
                    apkInfo.setForceUpgrade(obj.getBoolean("forceUpgrade"));
                    apkInfo.setSize(obj.getString("size"));
                    apkInfo.setUrlAddr(obj.getString("urlAddr"));
                    updateInfo.save();
                } catch (Exception e) {
                    Log.e(TAG, "Upgrade", e);
                    return;
                }

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // 有新版本时提示升级
                        if (updateInfo.apkIsHasUpdate()) {
                            UpdateInfo.VersionInfo apkInfo = updateInfo
                                    .getApkInfo();
                            showPromptUpdateDialog(apkInfo.isForceUpgrade(),
                                    apkInfo.getTitle(),
                                    apkInfo.getDescription());
                        }
                    }
                });
            }
        }).start();
    }

    @Override
    protected void download() {
        final MyCustomProgressDialog dialog = getProgressDialog(true);
        final String urlAddr = updateInfo.getApkInfo().getUrlAddr();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // 下载到升级目录，文件名取地址的最后一段
                    final File file = new File(updater.getUpgradeDir(), Uri
                            .parse(urlAddr).getLastPathSegment());
                    save(open(urlAddr), file, dialog);
                    // Install is posted only after save has returned, so a partial download never
                    // reaches the installer.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            dialog.dismiss();
                            install(file);
                        }
                    });
                } catch (Exception e) {
                    // On failure, for example a 404 for a missing file, the dialog is still
                    // dismissed and install is skipped.
                    Log.e(TAG, "download", e);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            dialog.dismiss();
                        }
                    });
                }
            }
        }).start();
    }

    // 打开地址，返回码不是200时抛出异常
    private HttpURLConnection open(String urlAddr) throws IOException {
        // getResponseCode sends the request and waits for the status line, so every non-200 answer
        // becomes an IOException naming the URL and the code.
        HttpURLConnection conn = (HttpURLConnection) new URL(urlAddr)
                .openConnection();
        if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
            throw new IOException(urlAddr + " " + conn.getResponseCode());
        }
        return conn;
    }

    // 保存下载的文件，并在进度对话框上显示已读取的字节数
    private void save(HttpURLConnection conn, File file,
                      final MyCustomProgressDialog dialog) throws IOException {
        final int length = conn.getContentLength();
        handler.post(new Runnable() {
            @Override
            public void run() {
                dialog.setMax(length);
            }
        });
        file.getParentFile().mkdirs();
        try (InputStream in = conn.getInputStream();
             OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int len;
            // total counts the bytes written, and each read posts a final copy for the Runnable;
            // for example, reads of 8192, 8192 and 3616 bytes post 8192, 16384 and 20000.
            int total = 0;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
                total += len;
                final int progress = total;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        dialog.setProgress(progress);
                    }
                });
            }
        }
    }

    // 交给系统安装器
    private void install(File file) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(file),
                "application/vnd.android.package-archive");
        // NEW_TASK is needed because the updater's context is typed only as Context and need not
        // be an activity; the package-archive MIME type routes the file to the installer.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        updater.getContext().startActivity(intent);
    }
}
