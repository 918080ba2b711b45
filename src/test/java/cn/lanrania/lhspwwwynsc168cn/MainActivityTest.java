package cn.lanrania.lhspwwwynsc168cn;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

import cn.lanrania.lhspwwwynsc168cn.common.FilesUtils;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void firstStartLoadsCfgInfoAndPromptsForTheNewerVersion() throws Exception {
        byte[] answer = ("{\"version\":\"v1.1.0\",\"title\":\"v1.1.0 来了\",\"description\":\"d\","
                + "\"forceUpgrade\":false,\"size\":\"1K\",\"urlAddr\":\"http://127.0.0.1:8090/app.apk\"}")
                .getBytes(StandardCharsets.UTF_8);
        // The fixed port must match the bundled upgrade URL; if the port is already taken, create
        // throws and the test fails before launch.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8090), 0);
        server.createContext("/upgrade.info", exchange -> {
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
        try {
            Dialog prompt = AppLauncher.startAndWaitForPrompt();
            // The title comes straight from the server answer, which shows the JSON reached the
            // dialog.
            assertEquals("v1.1.0 来了", ((TextView) prompt.findViewById(R.id.labTitle)).getText().toString());

            Context context = RuntimeEnvironment.getApplication();
            File upgradeDir = new File(context.getFilesDir(), "app/upgrade");
            // The saved cfgInfo still holds the bundled values, so saving after the query keeps
            // the config intact.
            JSONObject cfg = new JSONObject(FilesUtils.readFile(upgradeDir, "update.info")).getJSONObject("cfgInfo");
            assertEquals("http://127.0.0.1:8090/reg", cfg.getString("regUrl"));
            assertEquals("v1.0.0", cfg.getString("apkVersion"));
        } finally {
            // Stopping in finally frees the port for later runs even when an assertion fails.
            server.stop(0);
        }
    }
}
