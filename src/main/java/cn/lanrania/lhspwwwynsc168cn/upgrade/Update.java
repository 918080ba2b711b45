/*
 * Shows an update prompt and then hands off to a download step that a subclass defines. A subclass
 * supplies Upgrade() and download() and calls showPromptUpdateDialog. The prompt's buttons report
 * the user's choice through the optional Callback, close the dialog and, on confirm, run
 * download(). The Updater passed in supplies the Context for both the prompt and the progress
 * dialogs built by getProgressDialog.
 */
package cn.lanrania.lhspwwwynsc168cn.upgrade;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.lanrania.lhspwwwynsc168cn.R;
import cn.lanrania.lhspwwwynsc168cn.view.MyCustomProgressDialog;

/**
 * 升级
 */
public abstract class Update {
    // 升级提示的回调
    public interface Callback {
        /**
         * Runs when the user confirms, before the dialog closes and before download() starts.
         */
        public void onConfirm();

        /**
         * Runs only from the decline button, which exists only when the update is not forced; no
         * download follows.
         */
        public void onCancel();
    }

    // 更新工具类
    protected Updater updater = null;

    /**
     * new Handler() with no arguments binds to the looper of the thread that runs the constructor,
     * so the object must be built on a thread that has one, such as the main thread.
     */
    protected Handler handler = null;

    /**
     * May be null; every click handler checks it before calling it.
     */
    private Callback callback = null; // 升级提示的回调

    public Update(Updater updater, Callback callback) {
        this.updater = updater;
        handler = new Handler();
        this.callback = callback;
    }

    public abstract void Upgrade();

    // 下载
    protected abstract void download();

    // 获取ProgressDialog
    protected final MyCustomProgressDialog getProgressDialog(String title,
                                                             String message, boolean isShow) {
        // Each call builds a new dialog from the updater's context and passes isShow through
        // unchanged.
        return new MyCustomProgressDialog(
                updater.getContext(), isShow, title, message);
    }

    // 获取一个ProgressDialog
    protected final MyCustomProgressDialog getProgressDialog(boolean isShow) {
        // Uses a fixed download title and message.
        return getProgressDialog("文件下载", "   正在下载...", isShow);
    }

    // 声明AlertDialog
    private AlertDialog alertDialog = null;

    /**
     * 提示升级对话框
     *
     * @param isForce 是否强制升级
     * @param title   标题
     * @param info    内容
     */
    protected final void showPromptUpdateDialog(boolean isForce, String title,
                                                String info) {
        AlertDialog.Builder builder = new AlertDialog.Builder(
                updater.getContext());
        // Because the dialog is not cancelable, the back key and outside touches do not close it,
        // so only the buttons can end it.
        builder.setCancelable(false);
        alertDialog = builder.create();
        alertDialog.show();

        // 注意：必须在AlertDialog show之后才能处理视图
        Window window = alertDialog.getWindow();
        // 加载对话框样式
        window.setContentView(R.layout.activity_update_alert_dialog);
        Button btnOk = window.findViewById(R.id.btnOk);
        Button btnNo = window.findViewById(R.id.btnNo);
        Button btnForce = window.findViewById(R.id.btnForce);
        TextView labTitle = window.findViewById(R.id.labTitle);
        TextView labInfo = window.findViewById(R.id.labInfo);
        LinearLayout notForce = window.findViewById(R.id.notForce);

        Context context = updater.getContext();
        // A null or empty title or info falls back to the default string resources.
        if (title == null || title.length() <= 0)
            title = context
                    .getString(R.string.updater_update_alert_dialog_default_title);
        if (info == null || info.length() <= 0)
            info = context
                    .getString(R.string.updater_update_alert_dialog_default_info);
        labTitle.setText(title);
        labInfo.setText(info);

        // Both button groups start visible and the branch below hides whichever does not apply, so
        // each call sets visibility afresh.
        notForce.setVisibility(View.VISIBLE);
        btnForce.setVisibility(View.VISIBLE);
        if (isForce) {
            // A forced update hides the group that holds the ok and decline buttons, leaving only
            // btnForce, so the user cannot decline.
            notForce.setVisibility(View.GONE);
            btnForce.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 回调确认升级
                    if (callback != null) {
                        callback.onConfirm();
                    }

                    // The handlers read the alertDialog field rather than a local, so they close
                    // the dialog this object showed most recently.
                    alertDialog.cancel();
                    alertDialog.dismiss();
                    download();
                }
            });
        } else {
            btnForce.setVisibility(View.GONE);
            btnOk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 回调确认升级
                    if (callback != null) {
                        callback.onConfirm();
                    }

                    alertDialog.cancel();
                    alertDialog.dismiss();
                    download();
                }
            });
            btnNo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 回调取消升级
                    if (callback != null) {
                        callback.onCancel();
                    }

                    // Declining only closes the dialog; no download is started.
                    alertDialog.cancel();
                    alertDialog.dismiss();
                }
            });
        }
    }
}
