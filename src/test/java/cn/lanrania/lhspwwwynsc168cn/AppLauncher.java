/*
 * Robolectric launch harness: it starts MainActivity, waits for the upgrade prompt and prints its
 * title, text and visible buttons. idleUntil is shared with ApkUpdateTest because worker threads
 * post their results to the main looper, and Robolectric runs that looper only when it is idled.
 */
package cn.lanrania.lhspwwwynsc168cn;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The host's part, no test: starts MainActivity under Robolectric as a device starts the app
 * (README: against stubs/upgrade-server.sh) and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
    // 运行主线程，直到done成立(最多5秒)
    public static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // done is checked before each sleep, so the method returns at once if it is already true;
        // 100 rounds of 50 ms cap the wait at about five seconds, after which it returns without
        // failing.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    // 启动应用，等待升级提示框
    static Dialog startAndWaitForPrompt() throws InterruptedException {
        Robolectric.buildActivity(MainActivity.class).setup();
        idleUntil(() -> ShadowDialog.getLatestDialog() != null);
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void start() throws Exception {
        Dialog prompt = startAndWaitForPrompt();
        if (prompt == null) {
            System.out.println("No upgrade prompt showed.");
            return;
        }
        System.out.println("Title: " + ((TextView) prompt.findViewById(R.id.labTitle)).getText());
        System.out.println("Text: " + ((TextView) prompt.findViewById(R.id.labInfo)).getText());
        // Buttons hidden for the current kind of prompt are skipped.
        for (int id : new int[] {R.id.btnNo, R.id.btnOk, R.id.btnForce}) {
            TextView button = prompt.findViewById(id);
            if (button.isShown()) {
                System.out.println("Button: " + button.getText());
            }
        }
    }
}
