/*
 * Small UTF-8 text helpers: the readers open an asset or a file and hand the stream to read, which
 * drains and closes it, and writeFile creates the target directory before writing; ApkUpdate uses
 * read for server replies.
 */
package cn.lanrania.lhspwwwynsc168cn.common;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * 文件工具类(UTF-8)
 */
public class FilesUtils {
    // 读取Assets目录下的文件
    public static String readAssetsFile(Context context, String name)
            throws IOException {
        return read(context.getAssets().open(name));
    }

    // 读取目录下的文件
    public static String readFile(File dir, String name) throws IOException {
        return read(new FileInputStream(new File(dir, name)));
    }

    // 写入文件，目录不存在时先创建
    public static void writeFile(File dir, String name, String content)
            throws IOException {
        if (!dir.exists()) {
            dir.mkdirs();
        }
        // The stream is closed even when write throws, and an existing file is overwritten rather
        // than appended to.
        try (OutputStream out = new FileOutputStream(new File(dir, name))) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
        }
    }

    // 读取流中的全部文本
    public static String read(InputStream in) throws IOException {
        // The caller's stream is closed here on success or failure, so callers must not reuse it;
        // bytes are decoded only once at the end, so a multi-byte character split across two
        // 4096-byte reads still decodes correctly.
        try (InputStream is = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int len;
            while ((len = is.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
