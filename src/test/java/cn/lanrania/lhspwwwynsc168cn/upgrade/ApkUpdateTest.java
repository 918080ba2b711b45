/*
 * Drives ApkUpdate against an in-process HTTP server on a free port: each test sets the
 * /upgrade.info answer, and /app.apk returns fixed bytes. upgrade() builds a fresh Updater and
 * UpdateInfo, points the upgrade URL at this server, runs Upgrade and waits. The tests then press
 * the prompt's buttons and check the callbacks, the saved state, the downloaded file and the
 * install intent.
 */
package cn.lanrania.lhspwwwynsc168cn.upgrade;

import static cn.lanrania.lhspwwwynsc168cn.AppLauncher.idleUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import cn.lanrania.lhspwwwynsc168cn.R;
import cn.lanrania.lhspwwwynsc168cn.common.FilesUtils;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ApkUpdateTest {
    private static final byte[] APK = "apk-bytes".getBytes(StandardCharsets.UTF_8);

    private final Application app = RuntimeEnvironment.getApplication();
    private final StringBuilder calls = new StringBuilder();
    /**
     * The counters are atomic because the server's handler threads update them while the test
     * thread reads them.
     */
    private final AtomicInteger infoRequests = new AtomicInteger();
    private final AtomicInteger apkRequests = new AtomicInteger();
    private volatile String answer = null; // null: the server answers 500
    private HttpServer server;
    private Updater updater;
    private Dialog prompt;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, and url() reads it back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/upgrade.info", exchange -> {
            infoRequests.incrementAndGet();
            byte[] body = answer == null ? new byte[0] : answer.getBytes(StandardCharsets.UTF_8);
            // For HttpServer a length of -1 means no body, while 0 would mean chunked, so the
            // empty 500 reply uses -1.
            exchange.sendResponseHeaders(answer == null ? 500 : 200, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.createContext("/app.apk", exchange -> {
            apkRequests.incrementAndGet();
            exchange.sendResponseHeaders(200, APK.length);
            exchange.getResponseBody().write(APK);
            exchange.close();
        });
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private void answer(String version, String title, String description, boolean force, String apk) {
        answer = String.format("{\"version\":\"%s\",\"title\":\"%s\",\"description\":\"%s\","
                + "\"forceUpgrade\":%s,\"size\":\"1K\",\"urlAddr\":\"%s\"}",
                version, title, description, force, url(apk));
    }

    // 检查升级，等待提示框，或不提示时等待服务器应答
    private void upgrade(boolean expectPrompt) throws Exception {
        int requests = infoRequests.get();
        updater = new Updater(app);
        UpdateInfo updateInfo = new UpdateInfo(updater);
        updateInfo.init();
        // The bundled config points at port 8090; the redirect to this server must come after
        // init, which loads the bundled value.
        updateInfo.getCfgInfo().setUpgradeUrl(url("/upgrade.info"));
        new ApkUpdate(updater, updateInfo, new Update.Callback() {
            @Override
            public void onConfirm() {
                calls.append("confirm");
            }

            @Override
            public void onCancel() {
                calls.append("cancel");
            }
        }).Upgrade();
        // Without a prompt there is nothing to wait for, so the first new request to /upgrade.info
        // serves as the signal.
        idleUntil(() -> expectPrompt ? ShadowDialog.getLatestDialog() != null : infoRequests.get() > requests);
        // The counter rises before the reply is sent, so this pause and extra idle let the worker
        // finish and run any posted dialog; prompt stays null when nothing was shown.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        prompt = ShadowDialog.getLatestDialog();
    }

    private String text(int id) {
        return ((TextView) prompt.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return prompt.findViewById(id).isShown();
    }

    @Test
    public void newerVersionPromptsAndConfirmDownloadsAndInstalls() throws Exception {
        // v1.1.0 is newer than the bundled v1.0.0, so a non-forced prompt with the server's title
        // and text is expected.
        answer("v1.1.0", "新版本", "修复问题", false, "/app.apk");
        upgrade(true);
        assertEquals("新版本", text(R.id.labTitle));
        assertEquals("修复问题", text(R.id.labInfo));
        assertTrue(shown(R.id.btnOk) && shown(R.id.btnNo));
        assertFalse(shown(R.id.btnForce));
        // appVer is the preference that setTmpVer writes, and update.info must already hold the
        // server's urlAddr before any button is pressed.
        assertEquals("v1.1.0", updater.getSharedPreferences().getString("appVer", null));
        JSONObject saved = new JSONObject(FilesUtils.readFile(updater.getUpgradeDir(), "update.info"));
        assertEquals(url("/app.apk"), saved.getJSONObject("apkInfo").getString("urlAddr"));

        // Confirming closes the prompt and opens a progress dialog, which closes itself once the
        // download ends.
        prompt.findViewById(R.id.btnOk).performClick();
        assertEquals("confirm", calls.toString());
        assertFalse(prompt.isShowing());
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        idleUntil(() -> !progress.isShowing());

        File apk = new File(updater.getUpgradeDir(), "app.apk");
        assertArrayEquals(APK, Files.readAllBytes(apk.toPath()));
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.fromFile(apk), intent.getData());
        assertEquals("application/vnd.android.package-archive", intent.getType());
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void cancelClosesThePromptWithoutDownloading() throws Exception {
        answer("v1.1.0", "t", "d", false, "/app.apk");
        upgrade(true);
        prompt.findViewById(R.id.btnNo).performClick();
        assertEquals("cancel", calls.toString());
        assertFalse(prompt.isShowing());
        // The latest dialog is still the prompt, so cancelling created no progress dialog, and the
        // zero apk count shows no download began.
        assertEquals(prompt, ShadowDialog.getLatestDialog());
        assertEquals(0, apkRequests.get());
    }

    @Test
    public void forcedPromptShowsOnlyForceButtonAndDefaultTexts() throws Exception {
        // An empty title and description fall back to the default strings; /missing.apk has no
        // server context, so HttpServer answers 404 and the download fails.
        answer("v1.1.0", "", "", true, "/missing.apk");
        upgrade(true);
        assertEquals(app.getString(R.string.updater_update_alert_dialog_default_title), text(R.id.labTitle));
        assertEquals(app.getString(R.string.updater_update_alert_dialog_default_info), text(R.id.labInfo));
        // A forced prompt hides the notForce group and shows btnForce instead.
        assertEquals(View.GONE, prompt.findViewById(R.id.notForce).getVisibility());
        assertTrue(shown(R.id.btnForce));

        // 下载失败：关闭进度框，不安装
        prompt.findViewById(R.id.btnForce).performClick();
        assertEquals("confirm", calls.toString());
        Dialog progress = ShadowDialog.getLatestDialog();
        idleUntil(() -> !progress.isShowing());
        assertFalse(progress.isShowing());
        // No activity was started, so a failed download never reaches the installer.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void noPromptForTheSameVersionOrAServerError() throws Exception {
        // An equal version is not an update, yet setTmpVer still stores it as appVer.
        answer("v1.0.0", "t", "d", false, "/app.apk");
        upgrade(false);
        assertNull(prompt);
        assertEquals("v1.0.0", updater.getSharedPreferences().getString("appVer", null));

        // null makes the server answer 500, which open turns into an IOException, so again there
        // is no prompt.
        answer = null;
        upgrade(false);
        assertNull(prompt);
    }
}
