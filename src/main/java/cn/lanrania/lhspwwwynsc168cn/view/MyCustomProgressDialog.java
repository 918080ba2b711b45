/*
 * Horizontal progress dialog with a title and message, shown at construction when isShow is true;
 * ApkUpdate sets its maximum and progress in bytes while downloading.
 */
package cn.lanrania.lhspwwwynsc168cn.view;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * 下载进度对话框(水平进度条)
 */
public class MyCustomProgressDialog extends ProgressDialog {
    public MyCustomProgressDialog(Context context, boolean isShow,
                                  String title, String message) {
        super(context);
        setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        setTitle(title);
        setMessage(message);
        // 是否立即显示
        if (isShow) {
            show();
        }
    }
}
